/*
 * Passes each request from page script to JsBridge or to an outside listener, chosen by the
 * function value in the URL-decoded argument. A call runs in three steps on shared fields.
 * setArgument stores the decoded argument and marks the call in progress; invoke dispatches and
 * fills response_; getResponse ends the call and returns that response. invoke does nothing unless
 * setArgument ran since the last getResponse. The class also offers an exit confirmation dialog
 * for the hosting activity.
 */
package jp.co.melvinor.android.rockmanxoverjp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.URLDecoder;
import java.util.HashMap;

public class JsInterface
{
	static final String TAG = "JsInterface";
	
	Context context_ = null;
	OnRunListener onRunListener_ = null;
	OnUnhandledListener onUnhandledListener_ = null;
	JsBridge bridge_ = null;
	
	/**
	 * Set by setArgument and read by invoke and argument(); it is an empty string when decoding
	 * failed.
	 */
	String argument_ = null;
	/**
	 * Not cleared between calls, so a request that sets nothing returns the previous response.
	 */
	String response_ = null;
	
	/**
	 * Keeps invoke acting only between setArgument and getResponse.
	 */
	boolean inProgress_ = false;
		
	public interface OnRunListener {
		public void onRun();
	}
	
	public interface OnUnhandledListener {
		public String onUnhandled(String argument);
	}
	
	JsInterface(Context context, JsBridge bridge, OnRunListener onRunListener, OnUnhandledListener onUnhandledListener)
	{
		context_ = context;
		bridge_ = bridge;
		onRunListener_ = onRunListener;
		onUnhandledListener_ = onUnhandledListener;
	}
	
	public String argument()
	{
		return argument_;
	}
	
	public String getResponse()
	{
		this.setFinish();
		return response_;
	}
	
	public void invoke()
	{
		if (inProgress_ == false) {
			return;
		}
		
		HashMap<String, String> kvs = Util.parseJsInterfaceArgument(argument_);
		String function = kvs.get("function");
        
        // A missing or empty function name leaves response_ as it was.
        if (function == null || function.equals("")) {
        	return;
        }
        
        if (function.equals("Avator")) {
        	response_ = bridge_.avator(argument_);
        	return;
        }
        
        if (function.equals("CopyToPasteBoard")) {
        	response_ = bridge_.copy_to_clipboard(argument_);
        	return;
        }
        
        // SetOption also reaches the native call at the end
        if (function.equals("SetOption")) {
        	response_ = bridge_.set_option(argument_);
        }
        
        if (function.equals("SetBGMVolumn")) {
        	response_ = bridge_.set_bgm_volume(argument_);
        	return;
        }
        
        if (function.equals("SetSEVolumn")) {
        	response_ = bridge_.set_se_volume(argument_);
        	return;
        }
        
        // The Base64 content from cache_resource is dropped, so script always receives an empty
        // string here.
        if (function.equals("CacheResource")) {
        	bridge_.cache_resource(argument_);
        	response_ = "";
        	return;
        }
        
        if (function.equals("RemoveCachedResources")) {
        	response_ = bridge_.remove_cache_resource(argument_);
        	return;
        }
        
        if (function.equals("SetResourceVersion")) {
        	response_ = bridge_.set_resource_version(argument_);
        	return;
        }
        
        if (function.equals("CacheResponse")) {
        	response_ = bridge_.cache_response(argument_);
        	return;
        }
        
        if (function.equals("RemoveCachedResponses")) {
        	response_ = bridge_.remove_cache_response(argument_);
        	return;
        }
        
        if (function.equals("LinkExternal")) {
        	response_ = bridge_.link_external(argument_);
        	return;
        }
        
        if (function.equals("GetOptions")) {
        	response_ = bridge_.get_options(argument_);
        	return;
        }
        
        if (function.equals("PlayBGM")) {
        	response_ = bridge_.play_bgm(argument_);
        	return;
        }
        
        if (function.equals("PlaySE")) {
        	response_ = bridge_.play_se(argument_);
        	return;
        }
        
        // These names are served outside the bridge, and the listener's return value becomes the
        // response.
        if (function.equals("Quest")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("BossIntro")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("Battle")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("PaymentProducts")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("PaymentRequest")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("Login")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("PlayMovie")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("NakamapOpen")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("NakamapBadgeCount")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("ArenaBattle")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("RegisterNotification")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("NoahSetGuid")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("NoahShowBanner")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("NoahGetOfferStatus")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("NoahOffer")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("NoahShowNewRewardLabel")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("PartyTrackSendEvent")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("PlayOnlineMovie")) {
        	response_ = onUnhandledListener_.onUnhandled(argument_);
        	return;
        } else
        if (function.equals("SetOption")) {
        	SceneActivity.invokeNativeAPI(argument_);        	
        }
	}
	
	/**
	 * Hands control to the run listener supplied at construction.
	 */
	public void run()
	{
		onRunListener_.onRun();
	}
	
	/**
	 * The call is marked as started before decoding, so invoke still runs after a decoding
	 * failure, with an empty argument.
	 */
	public void setArgument(String argument) 
	{
		this.setStart();
		
		try {
			argument_ = URLDecoder.decode(argument, "UTF-8");
		}
		catch (Exception e) {
			argument_ = "";
		}
	}
	
	public void setFinish() 
	{
		inProgress_ = false;
	}
	
	public void setResponse(String response)
	{
		response_ = response;
	}
	
	public void setStart()
	{
		inProgress_ = true;
	}
	

	/**
	 * Asks for confirmation. Yes finishes the activity and then calls Util.exit(0); no just
	 * dismisses the dialog.
	 */
	public void finishWebViewActivity()
	{
		new AlertDialog.Builder(getActivity())
			.setMessage(R.string.want_to_exit)
    		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				getActivity().finish();
    				Util.exit(0);
    			}
    		})
    		.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    		{
    			public void onClick(DialogInterface dialog, int id) 
    			{
    				dialog.cancel();
    			}
    		})
    		.create().show();
	}
	
	/**
	 * The cast requires the constructor's context to be an Activity; any other Context throws
	 * ClassCastException here.
	 */
	protected Activity getActivity()
	{
		return (Activity) context_;
	}
}
