/*
 * Lets the user ask for a password reset by email. The Enter key and the button both call
 * forgottenPassword, which checks the address on the device and POSTs it as user[email]. The
 * activity is its own network callback: a reply with a "success" key shows that message and closes
 * the screen, any other reply shows the invalid-email toast, and failures show a connection toast.
 * The button is hidden while the soft keyboard is open.
 */
package net.valvarex.android.stylitics.activity;

import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import java.net.MalformedURLException;

import net.valvarex.android.stylitics.R;
import net.valvarex.android.stylitics.StyliticsCommon;
import net.valvarex.android.stylitics.custom.PlusEditText;
import net.valvarex.android.stylitics.custom.PlusTextView;
import net.valvarex.android.stylitics.network.AsyncURLConnectionResult;
import net.valvarex.android.stylitics.network.HttpRequest;
import net.valvarex.android.stylitics.network.NetworkHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgottenPasswordActivity extends BaseActivity implements View.OnClickListener, NetworkHelper.NetworkHelperCallbacks
{
	public static final String LOG_TAG = "ForgottenPasswordActivity";

	public PlusEditText mEmail;
	public PlusTextView mButton;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// activity animation on start 
		overridePendingTransitionEnter();
		// init contents
		setContentView( R.layout.layout_main_push_content );
		initContent( R.layout.activity_forgotten_password );

		// set title 
		mTitleBar.setTitle( getString( R.string.forgotten_password ) );

		// get components
		mEmail = (PlusEditText) findViewById( R.id.email );
		mEmail.setOnKeyListener( new View.OnKeyListener()
		{
			@Override
			public boolean onKey( View v, int keyCode, KeyEvent event )
			{
				// Only the key-down of Enter submits, so one press sends one request; returning
				// true consumes it.
				if ( ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( keyCode == KeyEvent.KEYCODE_ENTER ) )
				{
					forgottenPassword();
					return true;
				}
				return false;
			}
		} );

		mButton = (PlusTextView) findViewById( R.id.button_retrieve_password );
		mButton.setOnClickListener( this );

		// back button
		showBackButton();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// activity animation on finish
		overridePendingTransitionExit();
	}

	@Override
	public void onClick( View v )
	{
		if ( v.getId() == R.id.button_retrieve_password )
		{
			forgottenPassword();
		}
	}

	@Override
	public void onSoftKeyboardStateChanged( boolean isOpen )
	{
		// The button hides while the keyboard is open and shows again 200 ms after it closes.
		if ( isOpen )
			mButton.setVisibility( View.GONE );
		else
			mButton.postDelayed( new Runnable()
			{
				@Override
				public void run()
				{
					mButton.setVisibility( View.VISIBLE );
				}
			}, 200 );
	}

	protected void forgottenPassword()
	{
		String email = mEmail.getText().toString();
		// Empty text or text that fails Patterns.EMAIL_ADDRESS, such as "name@", shows a toast and
		// refocuses the field without sending anything.
		if ( email == null || email.isEmpty() || Patterns.EMAIL_ADDRESS.matcher( email ).matches() == false )
		{
			Toast.makeText( this, R.string.invalid_email, Toast.LENGTH_LONG ).show();
			mEmail.requestFocus();
			return;
		}

		String url = StyliticsCommon.Services.FORGOTTEN_PASSWORD.url;
		HttpRequest request = new HttpRequest( url, HttpRequest.REQUEST_METHOD.POST ).setParameter( "user[email]", email );
		try
		{
			// A new helper is made for each submission, so repeated submits each send their own
			// request.
			NetworkHelper mNetworkHelper = new NetworkHelper( this );
			mNetworkHelper.loadURLString( request, StyliticsCommon.Services.FORGOTTEN_PASSWORD.id );
		}
		catch ( MalformedURLException e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onJSONReceived( JSONObject object, Integer serviceId, Object tag )
	{
		// Only the presence of "success" decides the outcome; the screen closes even if reading
		// its message throws.
		if ( object.has( "success" ) )
		{
			try
			{
				Toast.makeText( this, object.getString( "success" ), Toast.LENGTH_LONG ).show();
			}
			catch ( JSONException e )
			{
				e.printStackTrace();
			}
			finish();
		}
		else
		{
			// Any reply without "success" is reported as an invalid email.
			Toast.makeText( this, R.string.invalid_email, Toast.LENGTH_LONG ).show();
		}
	}

	@Override
	public void onConnectionFailed( AsyncURLConnectionResult resultObj, Integer serviceId, Object tag )
	{
		// network error
		Toast.makeText( this, R.string.connection_problem, Toast.LENGTH_LONG ).show();
	}
}
