/*
 * Launch activity that shows a splash layout, initialises the application and then acts on the
 * mode the application reports. In push mode it reads a JSON payload from the launching intent,
 * marks its id as read and shows its message in a dialog. In release mode it adds the splash
 * fragment after a wait of about 1.2 seconds. In demo mode it first runs a sign-in dialog, which
 * either asks for a numeric app id and server (test account) or fetches the user's app list from
 * the server for them to pick from, and only then adds the splash fragment. The one
 * FragmentTransaction made in onCreate is shared by these branches and committed in whichever one
 * uses it.
 */
package com.solrero.education.group;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrero.education.group.Other.MessageBar;
import com.android.volley.toolbox.Volley;
import com.facebook.Session;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsBuilderMain extends ActionBarActivity {

  /**
   * Fetched once in onCreate with the flag set to false and reused by askForAppId; the other paths
   * fetch a new message bar with the flag set to true.
   */
  private MessageBar mMessageBar;
private AppsBuilderApplication app;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.splashscreen);

    app = (AppsBuilderApplication) getApplication();
    mMessageBar = app.getAbMessageBar(getContext(), false);

    // The transaction and splash fragment are made up front and captured by the mode callback, so
    // the splash is added only by a branch that commits it; push mode never commits it.
    final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    final Fragment fragmentSplash = Fragment.instantiate(this, AppsBuilderFragmentSplash.class.getName());

    app.init(this, new OnABModeListener() {

      @Override
      public void callback(AppsBuilderApplication.ABMode mode) {
        switch (mode) {
          case PUSH:

            // The extra is expected to be a JSON object with "message" and "id"; if it is missing
            // or does not parse, the empty catch leaves both values null and they are passed on as
            // null.
            final String pushDatas = getContext().getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);

            String pushMessage = null;
            String pushId = null;

            try {
              JSONObject jPush = new JSONObject(pushDatas);

              pushMessage = jPush.optString("message");
              pushId = jPush.optString("id");
            } catch (Exception ex) {
            }

            // ADDING PUSH ID INTO PREFERENCES TO AVOID MULTIPLE DISPLAY
            Utilities.setPushRead(getContext(), pushId);

            // CALL PUSH DIALOG
            Utilities.prepareDialogPush(getContext(), pushMessage);
            break;
          case DEMO:
          	// Demo mode commits the splash only after the user has settled on an app, through the
          	// listener called from askForAppId or from the app list.
          	appsBuilderDemoStart(new OnDemoListener() {
          		@Override
                  public void callback() {
                      ft.add(R.id.frameLayout, fragmentSplash, null);
                      ft.commit();

                      // Runs the commit at once instead of waiting for a later pass of the main
                      // thread.
                      getSupportFragmentManager().executePendingTransactions();
  				}
  			});
          	break;
          case RELEASE:
            ft.add(R.id.frameLayout, fragmentSplash, null);
            
            // The wait runs on a background thread so the UI thread stays free while the splash
            // shows: twelve sleeps of 100 ms give 1200 ms before the commit.
            Thread splashThread = new Thread() {
                @Override
                public void run() {
                  int wait = 0;
                  try {
                    while (wait < 1200) {
                      sleep(100);
                      wait += 100;
                    }
                  } catch (InterruptedException e) {
                  } finally {
                    // The commit sits in finally, so an interrupt ends the wait early but still
                    // adds the fragment, posted back to the UI thread.
                    runOnUiThread(new Runnable() {

                      @Override
                      public void run() {
                        // Skips the commit if the activity was destroyed during the wait;
                        // commitAllowingStateLoss lets it go through even after the activity's
                        // state has been saved.
                        if (isDestroyed()) return;
                        ft.commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                      }
                    });
                  }
                }
              };
              
              splashThread.start();
              
            break;
          default:
        }
      }
    });
  }
  
  /**
   * Shows the sign-in dialog built by Utilities and wires its confirm and cancel actions; the
   * confirm action chooses the path that ends in onDemoListener.
   */
  private void appsBuilderDemoStart(final OnDemoListener onDemoListener)
	    {
	    	Runnable yesClick = new Runnable() {

	            @Override
	            public void run() {
	                // Both fields are checked before anything returns, so each empty field gets
	                // its own error mark.
	                boolean cancel = false;

	                // Store values at the time of the login attempt.
	                final EditText usernameView = (EditText) getContext().findViewById(R.id.username);
	                final EditText passwordView = (EditText) getContext().findViewById(R.id.password);

	                String userSet = usernameView.getText().toString();
	                String pwdSet = passwordView.getText().toString();

	                // Check that both fields are filled.
	                if (TextUtils.isEmpty(userSet)) {
	                    usernameView.setError("This field is required");
	                    cancel = true;
	                }

	                if (TextUtils.isEmpty(pwdSet)) {
	                    passwordView.setError("This field is required");
	                    cancel = true;
	                }

	                if (cancel) {
	                    // There was an error; don't attempt login.
	                    MessageBar mMessageBar = app.getAbMessageBar(getContext(), true);
	                    mMessageBar.show("Please insert username and password.", "OK", -1, new MessageBar.OnMessageClickListener() {

	                        @Override
	                        public void onMessageClick() {

	                            getContext().findViewById(R.id.login).setVisibility(View.VISIBLE);

	                        }
	                    });
	                } else {
	                    // store username and password

	                    getPreferences(MODE_PRIVATE).edit().putString("username", userSet).putString("password", pwdSet).commit();

	                    // A username and password that both equal "test", ignoring case, lead to
	                    // typing an app id by hand; any other pair is sent to the server.
	                    if(userSet.equalsIgnoreCase("test") && pwdSet.equalsIgnoreCase("test"))
	                    {
	                    	askForAppId(onDemoListener);
	                    }
	                    else
	                    {
	                    	askForCredentials(userSet, pwdSet, onDemoListener);
	                    }
	                }

	            }
	        };

	        Runnable noClick = new Runnable() {

	            @Override
	            public void run() {

	                // Cancelling the dialog finishes the activity.
	                getContext().finish();
	            }
	        };

	        final View view = Utilities.inflateLoginView(getContext());

	        Utilities.prepareDialogPreview(getContext(), view, new AppsBuilderApplication.OnJobCompleteListener() {

	            @Override
	            public void callback(AppsBuilderApplication.ABResult success) {
	                TextView messageView = (TextView) view.findViewById(R.id.message);

	                EditText usernameView = (EditText) view.findViewById(R.id.username);
	                EditText passwordView = (EditText) view.findViewById(R.id.password);

	                TextView register = (TextView) view.findViewById(R.id.register);

	                messageView.setText("Sign-in to " + getContext().getString(R.string.app_name));

	                // The register link appears only when the app_id string resource parses to 1;
	                // Integer.parseInt throws if that resource is not a number.
	                if (Integer.parseInt(getContext().getString(R.string.app_id)) == 1) {
	                    register.setPaintFlags(register.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	                    register.setVisibility(View.VISIBLE);
	                    register.setOnClickListener(new View.OnClickListener() {

	                        @Override
	                        public void onClick(View view) {
	                            Uri uri = Uri.parse("http://www.builder-platform.example");
	                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                            Utilities.startActivity(getContext(), intent, false, false);
	                        }
	                    });
	                }

	                usernameView.setHint("Username");
	                usernameView.setVisibility(View.VISIBLE);
	                // Fills both fields with the values saved on the last confirmed attempt, or
	                // leaves them empty on first use.
	                usernameView.setText(getPreferences(MODE_PRIVATE).getString("username", ""));

	                passwordView.setHint("Password");
	                passwordView.setVisibility(View.VISIBLE);
	                passwordView.setText(getPreferences(MODE_PRIVATE).getString("password", ""));

	                // The confirm and cancel runnables read the fields through the activity's
	                // findViewById, not through view.
	                Utilities.prepareRunnableAuth(getContext(), view, yesClick, noClick, true);
	            }
	        });
    }
    
    /**
     * Posts the username and password to the server's get_user_apps path and expects a JSON array
     * of apps back.
     */
    private void askForCredentials(final String userSet, String pwdSet, final OnDemoListener onDemoListener)
    {
        HashMap<String, String> data = new HashMap<String, String>();

        String url = app.getServer() + getString(R.string.get_user_apps);

        data.put("username", userSet);
        data.put("password", pwdSet);

        Utilities.getRemoteFile(this, url, data, new AppsBuilderApplication.OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(AppsBuilderApplication.DownloadData result) 
            {
                String response = result._result;
                				
				JSONArray datas = null;
				
				try 
				{
					// A response that does not parse as a JSON array leaves datas null and shows
					// the retry message; an empty array still goes on to the list.
					datas = new JSONArray(response);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
            
                if (datas == null) 
                {
                    MessageBar mMessageBar = app.getAbMessageBar(getContext(), true);
        			
        			mMessageBar.show("Failed loading apps list\nplease retry.", "OK", -1, new MessageBar.OnMessageClickListener()
        			{
        				@Override
        				public void onMessageClick()
        				{
        					getContext().findViewById(R.id.login).setVisibility(View.VISIBLE);
        				}
        			});
                } 
                else 
                {                	
                    prepareListAppDemo(datas, onDemoListener);
                }
            }

        }, false);
    }
    
    /**
     * Posts to the UI thread so the list is built there whichever thread delivered the download.
     */
    private void prepareListAppDemo(final JSONArray items, final OnDemoListener onDemoListener) 
    {
        getContext().runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                ViewGroup container = (ViewGroup) getContext().findViewById(android.R.id.content);
                View view = LayoutInflater.from(getContext()).inflate(R.layout.simplelistview, container, false);
                // The list is added on top of the activity's content root instead of replacing it.
                container.addView(view);

                ListView listView = (ListView) findViewById(android.R.id.list);

                AppsBuilderAdapter adapter = new AppsBuilderAdapter(getContext(), R.layout.griditem, true);
                adapter.setItems(items);
                // Each row shows the item's "titolo" title and its "app_icon" image, with no
                // description.
                adapter.setJSTitleKeys(getContext().getString(R.string.CATEGORIES_TITLE_STYLE), "titolo");
                adapter.setJSDescriptionKeys(null, null);
                adapter.setBlackFont(true);
                adapter.setJSImageKey("app_icon", true, 80, true);

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapter, View view, int position, long rowId) {

                        Integer id = null;

                        try 
                        {
                            // Reads the chosen app's "id"; if the entry has none, id stays null.
                            id = items.getJSONObject(position).getInt("id");
                        } 
                        catch (JSONException e) 
                        {
                            e.printStackTrace();
                        }

                    	// Puts the splash layout back over the list before the app id is set and
                    	// the listener adds the splash fragment.
                    	setContentView(R.layout.splashscreen);
                        // start activity demo
                    	app.setAppId(getContext(), id);
                    	onDemoListener.callback();
                    }
                });
            }
        });

    }
    
    /**
     * Asks the test account for an app id and a server address, then starts the demo with them.
     */
    private void askForAppId(final OnDemoListener onDemoListener) {
        Runnable yesRunnable = new Runnable() 
        {
            public void run() 
            {
                String sId = ((EditText) getContext().findViewById(R.id.username)).getText().toString();
	            
                String server = ((EditText) getContext().findViewById(R.id.code)).getText().toString();

                // An empty id shows the error without saving anything; a non-empty id is saved
                // along with the server before it is checked, so even a refused id is filled in
                // next time.
                if (sId.length() > 0) 
                {
                    // save the id
                    getPreferences(MODE_PRIVATE).edit().putString("test_app_id", sId).commit();
                    getPreferences(MODE_PRIVATE).edit().putString("test_server", server).commit();

                    int id = -1;

                    try 
                    {
                        id = Integer.parseInt(sId);
                    } 
                    catch (NumberFormatException e) 
                    {
                        e.printStackTrace();
                    }

                    // Non-numeric input keeps id at -1, and zero or negative ids are refused too;
                    // for "42" the app id 42 and the typed server are set and the demo starts.
                    if (id > 0) 
                    {
                        app.setAppId(getContext(), id);
                        app.setServer(getContext(), server);

                        // start activity demo
                        onDemoListener.callback();
                    } 
                    else 
                    {
                        mMessageBar.show("Please insert a valid App ID.", "OK", -1, new MessageBar.OnMessageClickListener() 
                        {
                            @Override
                            public void onMessageClick() 
                            {
                                getContext().findViewById(R.id.login).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } 
                else 
                {
                    mMessageBar.show("Please insert a valid App ID.", "OK", -1, new MessageBar.OnMessageClickListener() 
                    {
                        public void onMessageClick() 
                        {
                            getContext().findViewById(R.id.login).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };

        Runnable noRunnable = new Runnable() 
        {
            public void run() 
            {
                getContext().finish();
            }
        };

        final View view = Utilities.inflateLoginView(getContext());

        Utilities.prepareDialogPreview(getContext(), view, new AppsBuilderApplication.OnJobCompleteListener() 
        {
            @Override
            public void callback(AppsBuilderApplication.ABResult success) 
            {
                EditText appIdView = (EditText) view.findViewById(R.id.username);
                EditText server = (EditText) view.findViewById(R.id.code);
            	TextView message = (TextView) view.findViewById(R.id.message);
            	
                message.setText("Application ID:");

                appIdView.setHint("");
                appIdView.setVisibility(View.VISIBLE);
                appIdView.setInputType(InputType.TYPE_CLASS_NUMBER);

                server.setText(getContext().getString(R.string.baseurl));
                server.setVisibility(View.VISIBLE);

                // "-1" stands for no saved value, so the fields keep their defaults: an empty id
                // and the baseurl string.
                String testServer = getPreferences(MODE_PRIVATE).getString("test_server", "-1");
                String testAppId = getPreferences(MODE_PRIVATE).getString("test_app_id", "-1");

                if (!testAppId.equals("-1")) {
                    appIdView.setText(testAppId);
                }
                
                if (!testServer.equals("-1")) 
                {
                    server.setText(testServer);
                }

                TextView clear = (TextView) view.findViewById(R.id.clear_cache);
                clear.setVisibility(View.VISIBLE);
                clear.setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View v) 
                    {
                        // Clears the image cache under the path_cache folder formatted with the
                        // app_id resource string, then confirms with a message.
                        Volley.clear(getContext(), String.format(getContext().getString(R.string.path_cache), String.valueOf(getContext().getString(R.string.app_id))) + "/images");

                        mMessageBar.show("Cache cleared.", "OK", -1, new MessageBar.OnMessageClickListener() 
                        {
                            @Override
                            public void onMessageClick() {
                            }
                        });
                    }
                });

                Utilities.prepareRunnableAuth(getContext(), view, yesRunnable, noRunnable, true);
            }
        });
    }
    
    /**
     * Called once the user has settled on an app, to go on with demo start-up.
     */
    private interface OnDemoListener
    {
    	public void callback();
    }
  
    /**
     * Returns the activity itself, so the anonymous classes here can reach Activity methods
     * through one name.
     */
    private Activity getContext() 
    {
        return this;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results on to the active Facebook session, if there is one, so a sign-in
        // it started can finish.
        Session session = Session.getActiveSession();

        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
        }
    }
    
    /**
     * Receives the mode that the application settles on during init.
     */
    public interface OnABModeListener 
    {
        public void callback(AppsBuilderApplication.ABMode mode);
    }
}
