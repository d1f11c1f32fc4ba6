/*
 * Signs a user in with a nickname, gender choice and optional profile picture, or revalidates a
 * token that is already stored. onCreate sets up the views, registers for the no-internet
 * broadcast and starts ValidateTokenTask when the stored token is present and not "0". loginMe
 * starts LoginAndImageUploadTask with the nickname, the isMale flag set by toggleGender, and the
 * picture path that onActivityResult saved under "profile_picture". The receiver lives from
 * onCreate until onDestroy.
 */
package mk.ichatme;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import mk.ichatme.shared.SharedPrefsUtil;
import mk.ichatme.tasks.LoginAndImageUploadTask;
import mk.ichatme.tasks.ValidateTokenTask;

public class LoginActivity extends Activity {

    public Button btnLoadImage;
    public ToggleButton toggleGender;
    public EditText editNickname;
    public Button btnRetryLogin;
    public ImageButton btnChooseImage;
    public ImageButton btnSelectedImage;
    public ImageButton btnMale;
    public ImageButton btnFemale;

	/**
	 * Set only when a stored token is being validated and never reset; it gates the retry button.
	 */
	private boolean hasToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        initViews();
        // Registered before the token check, whose task reports a missing network at once.
        registerReceiver(noInternetReceiver, new IntentFilter("mk.ichatme.NO_INTERNET"));
        checkTokenExist();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; dropping it would leak the receiver.
        unregisterReceiver(noInternetReceiver);
        super.onDestroy();
    }

    private BroadcastReceiver noInternetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a stored token a missing network does nothing here, since there is no
            // validation to retry.
            if (hasToken) btnRetryLogin.setVisibility(View.VISIBLE);
        }
    };

    private void initViews() {
        editNickname = (EditText) findViewById(R.id.editUsername);
        btnChooseImage = (ImageButton) findViewById(R.id.btnChooseImage);
        btnSelectedImage = (ImageButton) findViewById(R.id.btnSelectedImage);
        btnMale = (ImageButton) findViewById(R.id.btnMale);
        btnFemale = (ImageButton) findViewById(R.id.btnFemale);
        btnRetryLogin = (Button) findViewById(R.id.btnRetryLogin);
        // The initial look marks male as chosen, matching isMale's default of true.
        btnMale.setImageDrawable(getResources().getDrawable(R.drawable.male_active));
        btnFemale.setImageDrawable(getResources().getDrawable(R.drawable.female));
        btnMale.setBackgroundColor(getResources().getColor(R.color.toggle_gender_back_active));
        btnFemale.setBackgroundColor(getResources().getColor(R.color.toggle_gender_back));
    }

	private void checkTokenExist()
	{
        String token = SharedPrefsUtil.getFromShared(this, "token");

        // A stored "0" counts as no token, just like null.
        if (token != null && !token.equals("0")) {
			hasToken = true;
            ValidateTokenTask checkTokenTask = new ValidateTokenTask(this, token);
            checkTokenTask.execute();
        }
	}

    /**
     * Request code that ties onActivityResult to the picker started in choosePhotoClick.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    public void choosePhotoClick(View view) {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    public void loginMe(View view) {
        String nickname = editNickname.getText().toString();

        // A nickname that is blank after trimming is rejected; the picture path is whatever is
        // stored under "profile_picture", so it may come from an earlier session.
        if (nickname != null && !"".equals(nickname.trim())) {
            LoginAndImageUploadTask imageUpload = new LoginAndImageUploadTask(this, nickname, isMale, SharedPrefsUtil.getFromShared(this, "profile_picture"));
            imageUpload.execute();
        } else {
            Toast.makeText(this, R.string.nickname_empty, Toast.LENGTH_LONG).show();
        }
    }

	public void retryLogin(View view)
	{
		// Re-reads the token and restarts validation; the button stays hidden until the next
		// no-internet broadcast.
		checkTokenExist();
        btnRetryLogin.setVisibility(View.GONE);
	}

    private boolean isMale = true;

    /**
     * Highlights the tapped button, dims the other and records the choice in isMale; any other
     * view id changes nothing.
     */
    public void toggleGender(View view) {
        switch (view.getId()) {
            case R.id.btnMale:
                isMale = true;
                btnMale.setImageDrawable(getResources().getDrawable(R.drawable.male_active));
                btnMale.setBackgroundColor(getResources().getColor(R.color.toggle_gender_back_active));
                btnFemale.setBackgroundColor(getResources().getColor(R.color.toggle_gender_back));
                btnFemale.setImageDrawable(getResources().getDrawable(R.drawable.female));
                break;
            case R.id.btnFemale:
                isMale = false;
                btnMale.setImageDrawable(getResources().getDrawable(R.drawable.male));
                btnFemale.setImageDrawable(getResources().getDrawable(R.drawable.female_active));
                btnFemale.setBackgroundColor(getResources().getColor(R.color.toggle_gender_back_active));
                btnMale.setBackgroundColor(getResources().getColor(R.color.toggle_gender_back));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code or a null result leaves the current picture as it
        // is.
        if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK
                && null != data) {
            Uri selectedImage = data.getData();
            // The DATA column turns the picked content URI into a file path, read from the first
            // row of the query.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();

            btnChooseImage.setVisibility(View.GONE);
            // The file is decoded directly from the path into the button, which takes the place of
            // the chooser button.
            btnSelectedImage.setImageBitmap(BitmapFactory.decodeFile(picturePath));
            btnSelectedImage.setVisibility(View.VISIBLE);

            // Saved in preferences so loginMe can send it, even after the app restarts.
            SharedPrefsUtil.putInShared(this, "profile_picture", picturePath);
        }

    }
}
