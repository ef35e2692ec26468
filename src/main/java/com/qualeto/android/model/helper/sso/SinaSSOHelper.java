/*
 * Runs Sina Weibo single sign-on from an Activity and reports the outcome through
 * SinaSSOAuthCallback. authorize() binds the Weibo remote SSO service and asks it for the package
 * and activity that handle login. It then checks that activity's signing certificate and launches
 * it for a result. Each failure on that path ends in onCancel. The hosting Activity must pass its
 * onActivityResult data to onAuthorizeResult, which checks the reply and turns it into onSuccess
 * with the token values, onError, or onCancel.
 */
package com.qualeto.android.model.helper.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sina.sso.RemoteSSO;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SinaSSOHelper {

	/**
	 * Action of the Weibo remote SSO service that bindRemoteSSOService binds.
	 */
	private static final String REMOTE_SSO_SERVICE_ACTION = "com.sina.weibo.remotessoservice";
	private static final Logger logger = new Logger(SinaSSOHelper.class);
	private Activity activity;
	private SinaSSOAuthCallback callback;
	
	public static final String SINA_WEIBO_WEB_VIEW_OAUTH_CODE = "code";
	public SinaSSOHelper(Activity activity, SinaSSOAuthCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}
	
	/**
	 * Returns true only if the intent resolved to a signature-approved activity and was started. A
	 * missing activity is caught and yields false, which authorize() turns into onCancel.
	 */
	private boolean startSingleSignOn(String ssoPackageName,String ssoActivityName) {
		boolean result = false;
		String packageName = activity.getApplicationContext().getPackageName();
		Intent intent = new Intent();
		intent.setClassName(ssoPackageName, ssoActivityName);
		intent.putExtra("appKey", "YOUR_SINA_APP_KEY");
		intent.putExtra("redirectUri", "http://www.appsite.example");
		intent.putExtra("packagename", packageName);
		// key_hash is this app's own signing hash from getSign, or null when it cannot be read.
		intent.putExtra("key_hash",getSign(packageName));
		intent.putExtra("_weibo_command_type", 3);
		// The transaction id is the current time in milliseconds as a decimal string;
		// checkResponse requires a transaction extra on replies from newer Weibo versions.
		intent.putExtra("_weibo_transaction", String.valueOf(System.currentTimeMillis()));
		if (validateAppSignatureForIntent(activity, intent)) {
			try {
				// The cast keeps only the low 16 bits of the resource id as the request code.
				activity.startActivityForResult(intent, (short) R.id.request_code_sina_sso);
				result = true;
			} catch (ActivityNotFoundException e) { }
		}
		return result;
	}
	
	/**
	 * Reads the package's signatures and hashes the first one whose bytes are non-null with
	 * Utils.getMD5Hex, so later signatures are ignored. Returns null if the package is not found
	 * or no signature has bytes.
	 */
	private String getSign(String packageName) {
		String result = null;
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return result;
		}
		for (Signature signature : packageInfo.signatures) {
			byte[] bytes = signature.toByteArray();
			if (bytes != null) {
				result = Utils.getMD5Hex(bytes);
				break;
			}
		}
		return result;
	}
	
	/**
	 * Resolves which activity would receive the intent and asks ApiUtils.containSign whether that
	 * package's signatures are accepted. Returns false when there is no package manager, nothing
	 * resolves, or the resolved package cannot be found.
	 */
	private boolean validateAppSignatureForIntent(Activity activity, Intent intent) {
		boolean result = false;
		PackageManager pkgMgr = activity.getPackageManager();
		if (pkgMgr != null) {
			ResolveInfo resolveInfo = pkgMgr.resolveActivity(intent, 0);
			if (resolveInfo != null) {
				String pkgName = resolveInfo.activityInfo.packageName;
				PackageInfo packageInfo;
				try {
					packageInfo = activity.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
					result = ApiUtils.containSign(packageInfo.signatures);
				}
				catch (PackageManager.NameNotFoundException e) {
				}
			}
		}
		return result;
	}
	
	/**
	 * The callback hears of failure either here, when binding does not start, or later from the
	 * service connection.
	 */
	public void authorize() {
		boolean started = bindRemoteSSOService(new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				RemoteSSO remoteSSOservice = RemoteSSO.Stub.asInterface(service);
				try {
					String ssoPackageName = remoteSSOservice.getPackageName();
					String ssoActivityName = remoteSSOservice.getActivityName();
					boolean result = startSingleSignOn(ssoPackageName, ssoActivityName);
					// The service is unbound right after the launch attempt because it only
					// supplies the activity names; the login reply arrives through
					// onAuthorizeResult.
					activity.getApplication().unbindService(this);
					if (!result) {
						callback.onCancel();
					}
				} catch (RemoteException e) {
					// A failed remote call unbinds the same way and reports cancellation.
					logger.e(e);
					activity.getApplication().unbindService(this);
					callback.onCancel();
				}
			}

			// Losing the service connection is reported as a cancellation.
			public void onServiceDisconnected(ComponentName name) {
				callback.onCancel();
			}
		});
		if (!started) {
			callback.onCancel();
		}
	}
	
	/**
	 * Returns false without binding unless this app's package is exactly "com.qualeto.android". It
	 * first targets the "com.sina.weibo" package, then retries with the bare action so any package
	 * that handles the action can answer.
	 */
	private boolean bindRemoteSSOService(ServiceConnection conn) {
		boolean bound = true;
		if (StringUtils.equals(activity.getApplicationContext().getPackageName(), "com.qualeto.android")) {
			//启动SSO
			Context context = activity.getApplicationContext();
			
			Intent intent = new Intent(REMOTE_SSO_SERVICE_ACTION);
			intent.setPackage("com.sina.weibo");
			boolean binded = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
			// If the bind aimed at the Weibo package succeeds, bound keeps its initial true and no
			// second bind is tried.
			if (!binded) {
				intent = new Intent(REMOTE_SSO_SERVICE_ACTION);
				bound = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
			}
		}
		else {
			bound = false;
		}
		return bound;
	}
	
	/**
	 * Accepts any reply when Weibo info is unavailable or its supportApi is at most 10352. Above
	 * that, the reply must carry the _weibo_appPackage and _weibo_transaction extras, and
	 * ApiUtils.validateWeiboSign must approve the named package.
	 */
	private boolean checkResponse(Intent intent)
    {
        // 验证权限版本较低的sdk,不支持权限验证返回true
        boolean vaild = true;
        ApiUtils.WeiboInfo wbinfo = ApiUtils.queryWeiboInfo(activity);
        if (((wbinfo != null) && (wbinfo.supportApi <= 10352)) || (wbinfo == null))
        {
            vaild = true;
        }
        else if (wbinfo != null)
        {
            String pkgName = intent.getStringExtra("_weibo_appPackage");
            if ((pkgName == null) || (intent.getStringExtra("_weibo_transaction") == null)
                    || (ApiUtils.validateWeiboSign(activity, pkgName) == false))
            {
                vaild = false;
            }
        }
        return vaild;
    }
	
	/**
	 * Handles the result whatever the requestCode. Only RESULT_OK and RESULT_CANCELED lead to a
	 * callback; any other result code is ignored.
	 */
	public void onAuthorizeResult(int requestCode,int resultCode,Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A failed response check is reported as an error.
			if (checkResponse(data)) {
				// The error is read from "error", falling back to "error_type" when that extra is
				// absent.
				String error = data.getStringExtra("error");
                if(error == null) {
                    error = data.getStringExtra("error_type");
                }
                if (error != null) {
                    // Both denial spellings count as the user backing out, so they become onCancel
                    // rather than onError.
                    if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
                        logger.d("Weibo_SSO_login : Login canceled by user.");
                        callback.onCancel();
                    } else {
                        // For example, error "invalid_client" with error_description "bad key" is
                        // reported as "invalid_client:bad key"; without a description only the
                        // error is passed.
                        String description = data.getStringExtra("error_description");
                        if (description != null) {
                            error = error + ":" + description;
                        }
                        logger.d("Weibo_SSO_login : Login failed: " + error);
                        callback.onError(error);
                    }
                } else {
                    Bundle bundle = data.getExtras();
                    // With no error extra, the extras are parsed as a token; a missing token or an
                    // invalid session becomes onCancel, not onError.
                    Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(bundle);
                    if (token != null && token.isSessionValid()) {
                        logger.i("Weibo_SSO_login : Login Success!");
						// onSuccess receives a map with the keys accessToken, expire and
						// refreshToken.
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("accessToken", token.getToken());
						params.put("expire", token.getExpiresTime());
						params.put("refreshToken", token.getRefreshToken());
                        callback.onSuccess(params);
                    } else {
                        logger.d("Weibo_SSO_login : Failed to receive access token by SSO");
                        callback.onCancel();
                    }
                }
			} else {
				callback.onError("response check failed");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel with no data is treated as the user backing out. A cancel with data passes
            // its error extra, which may be null, to onError.
            if (data == null) {
                logger.w("Weibo_SSO_login : Login canceled by user.");
                callback.onCancel();
            } else {
                logger.w("Weibo_SSO_login : Login failed: " + data.getStringExtra("error"));
                callback.onError(data.getStringExtra("error"));
            }
        }
	}

}
