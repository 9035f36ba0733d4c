package work.highwnd;

import android.view.View;

final class ConfirmClickListener implements View.OnClickListener {

	private InputForm form;

	ConfirmClickListener(InputForm form) {
		this.form = form;
	}

	/**
	 * The fields are read before finish(). The password stays empty outside login mode, where
	 * passwordField is null. The callback gets the input type stored by show().
	 */
	@Override
	public final void onClick(View view) {
		InputForm.dismissed = true;
		String account = this.form.accountField.getText().toString();
		String password = "";
		if (this.form.passwordField != null)
			password = this.form.passwordField.getText().toString();
		InputForm.loginMode = false;
		InputForm.instance.finish();
		InputForm.callback.onTextInput(account, password, InputForm.inputType);
	}
}
