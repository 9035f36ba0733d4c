/*
 * Collects text for a game scene in a separate full-screen activity. The static show methods store
 * the hint, length limit, defaults, input type and listener in static fields, stop the game loop,
 * and start the activity by intent. onCreate reads those fields to build either a one-field layout
 * or an account-and-password layout. The confirm and cancel listeners read the fields, finish the
 * activity through instance, and on confirm pass the text to the listener. All state passes
 * through statics because the activity gets no arguments from its intent.
 */
package work.highwnd;

import app.util.GameUtil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import work.mainjt.GameView;
import work.mainjt.JtAct.MyMidlet;
import work.mainjt.JtAct.R;
import work.common.EventListener;
import work.widget.GameScene;
import work.widget.TextInput;

public class InputForm extends Activity {

	/**
	 * Becomes the LengthFilter limit on every field onCreate builds; in login mode it is the 13
	 * passed by showLogin.
	 */
	private static int maxLength;
	/**
	 * Set in onCreate so that the click listeners can finish the current form without holding the
	 * activity themselves.
	 */
	public static InputForm instance = null;
	public static EventListener callback = null;
	static int inputType = 0;
	/**
	 * Shown only as the hint in one-field mode; login mode uses its own fixed hints.
	 */
	private static String hintText = "";
	private static String defaultText = "";
	private static String defaultPassword = "";
	static boolean loginMode = false;
	public static boolean dismissed = false;

	EditText accountField = null;
	EditText passwordField = null;
	private Button confirmButton = null;
	private Button cancelButton = null;

	/**
	 * The listener must be a GameScene, or the cast throws. A max of -1 means the item's own limit
	 * is used. If the element is missing, nothing opens.
	 */
	public static void showForItem(String hint, int max, int type, int itemId,
			EventListener listener) {
		TextInput input = (TextInput) ((GameScene) listener).findElement(itemId);
		if (input != null) {
			// For example, max -1 with an item limit of 20 gives a 20-character filter and a hint
			// that quotes 20.
			int len = (max == -1) ? input.getMaxLength() : max;
			show(hint, len, type, input.getText(), listener);
		}
	}

	/**
	 * The statics set here must be in place before startActivity, because onCreate reads them when
	 * the activity is created.
	 */
	public static void show(String hint, int max, int type, String defaultVal,
			EventListener listener) {
		// Drops any half-finished touch or key first, so that it cannot fire in the scene when the
		// game resumes.
		GameView.endTouch();
		StringBuffer sb = GameUtil.appendString((StringBuffer) null, "\u4e0d\u80fd\u8d85\u8fc7");
		GameUtil.appendLong(sb, max);
		GameUtil.appendString(sb, "\u4e2a\u5b57\u7b26\uff01");
		// String.valueOf turns a null hint into the text "null" rather than throwing.
		hintText = String.valueOf(hint) + sb.toString();
		callback = listener;
		inputType = type;
		defaultText = defaultVal;
		maxLength = max;

		synchronized (MyMidlet.activity) {
			// Clearing running ends the game loop after its current frame. A new loop thread
			// starts when the surface is created again.
			GameView.running = false;
			Intent intent = new Intent();
			intent.setClass(MyMidlet.activity, InputForm.class);
			MyMidlet.activity.startActivity(intent);
		}
	}

	/**
	 * The account item (2003) and password item (2004) must both exist, or the call returns
	 * without opening anything.
	 */
	public static void showLogin(String title, EventListener listener) {
		GameScene scene = (GameScene) listener;
		TextInput accountItem = (TextInput) scene.findElement(2003);
		TextInput passwordItem = (TextInput) scene.findElement(2004);

		if ((accountItem == null) || (passwordItem == null))
			return;
		StringBuffer sb;
		sb = GameUtil.appendString((StringBuffer) null, "\u4e0d\u80fd\u8d85\u8fc7");
		GameUtil.appendLong(sb, 13L);
		GameUtil.appendString(sb, "\u4e2a\u5b57\u7b26");
		hintText = sb.toString();
		// Set before showForItem so that the onCreate it triggers picks the two-field layout.
		loginMode = true;
		// The account default comes through showForItem from item 2003; the password default is
		// taken here from item 2004.
		defaultPassword = passwordItem.getText();
		// Input type 512 (an account) is handed back to the listener's onTextInput on confirm.
		showForItem(title, 13, 512, 2003, listener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// loginMode is cleared by the confirm and cancel listeners, and by onDestroy when the form
		// is left any other way (back), so the next form gets the single-field layout.
		if (!loginMode)
			setContentView(R.layout.inputform);
		else
			setContentView(R.layout.inputformlogin);

		// Assigned before the buttons are wired, so a click can never see an older instance.
		instance = this;

		accountField = ((EditText) findViewById(R.id.EditText01));
		if (loginMode) {
			accountField.setHint("\u8bf7\u8f93\u5165\u8d26\u53f7(\u4e0d\u80fd\u8d85\u8fc713\u4e2a\u5b57\u7b26):");
			accountField.setText(defaultText);
			passwordField = ((EditText) findViewById(R.id.EditText02));
			passwordField.setHint("\u8bf7\u8f93\u5165\u5bc6\u7801(\u4e0d\u80fd\u8d85\u8fc713\u4e2a\u5b57\u7b26):");
			passwordField.setText(defaultPassword);

			// One filter object is shared by both fields, so account and password get the same
			// limit.
			InputFilter.LengthFilter filter = new InputFilter.LengthFilter(
					maxLength);
			accountField.setFilters(new InputFilter[] { filter });
			passwordField.setFilters(new InputFilter[] { filter });
		} else {
			accountField.setHint(hintText);
			accountField.setText(defaultText);
			InputFilter.LengthFilter filter = new InputFilter.LengthFilter(
					maxLength);
			accountField.setFilters(new InputFilter[] { filter });
		}

		// Each listener gets this form; ConfirmClickListener reads accountField and passwordField
		// from it.
		this.confirmButton = ((Button) findViewById(R.id.button2));
		this.cancelButton = ((Button) findViewById(R.id.button3));
		this.confirmButton
				.setOnClickListener(new ConfirmClickListener(this));
		this.cancelButton.setOnClickListener(new CancelClickListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// isFinishing is false when the activity is only being recreated, so login mode survives a
		// rebuild and onCreate picks the same layout again.
		if (isFinishing())
			loginMode = false;
		Log.v("TAG", "onDestroyInputForm");
	}

	/**
	 * The remaining lifecycle hooks only log under the tag "TAG".
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.v("TAG", "onPauseInputForm");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.v("TAG", "onReStartInputForm");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("TAG", "onResumeInputForm");
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v("TAG", "onStartInputForm");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v("TAG", "onStopInputForm");
	}
}
