/*
 * Runs the game as a full-screen Android activity. onCreate stores itself in the static activity
 * field, copies the display size into GameView's static screen dimensions, then builds the
 * GameView and shows it. openUrlAndExit resets the app state, disconnects the session, opens url
 * in a viewer when it is set, waits one second and finishes the stored activity. The lifecycle
 * overrides only call super.
 */
package work.mainjt.JtAct;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import work.mainjt.AppState;
import work.mainjt.GameSession;
import work.mainjt.GameView;

public class MyMidlet extends Activity {
    public static GameView view;

    public String header = "";
    public String footer = "";
    public String url = "";
    /**
     * Set in onCreate; openUrlAndExit finishes through this field, so it needs onCreate to have
     * run first.
     */
    public static MyMidlet activity;

    public final void openUrlAndExit() {
	AppState.reset();
        GameSession.getInstance().disconnect();
	try{
	    // A null or empty url skips the viewer launch, and any launch exception is swallowed, so
	    // the exit still proceeds.
	    if(url!=null&&!url.equals("")){
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                startActivity(intent);
	    }
	}catch(Exception ex)
	{}

	try{
	    // Blocks the calling thread for one second before finishing.
	    Thread.sleep(1000);
	}catch(InterruptedException ex){}
	activity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	Log.v("TAG", "onStart0");
        // Both window settings are applied before setContentView, which Android needs for the
        // title feature to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity = this;
        Display currDisplay = getWindowManager().getDefaultDisplay();
        // The sizes are stored before the GameView is constructed, so the view sees them if it
        // reads them while being built.
        GameView.screenWidth = (short) currDisplay.getWidth();
        GameView.screenHeight = (short) currDisplay.getHeight();

        view=new GameView(activity);
	Log.v("TAG", "onStart9");
        setContentView(view);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
