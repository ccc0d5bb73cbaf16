/*
 * Keeps one process-wide sync account manager that logs into a PushBackend and publishes
 * SyncStatus snapshots to Rx subscribers. Credentials live in the default SharedPreferences:
 * either a user id plus Base64 token, or an anonymous user/password pair. Session fields are
 * filled from backend login results. Every state change goes through updateCurrentStatus, which
 * builds a fresh snapshot and pushes it to each subscriber. Account operations run on the
 * backend's operatesOn() handler, mostly as unlink, operation, link. The class also serves as the
 * token callback, saving or removing the token the backend issues.
 */
package com.zenmelin.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.zenmelin.common.Callback;
import com.zenmelin.image.ImageCache;
import com.zenmelin.rx.RxObservable;
import com.zenmelin.rx.RxSubscriber;
import com.zenmelin.rx.RxSubscription;
import com.zenmelin.rx.RxValueObserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Plays three roles at once: receives issued tokens, is the Rx source for status(), and listens
 * for connection changes from Sync.
 */
public class SyncDefault implements
		Callback<PushBackend.RequestTokenResult>,
		RxObservable.OnSubscribe<RxValueObserver<SyncDefault.SyncStatus>, Object>,
		Sync.ConnectionListener {

	public static final String TAG = "SyncDefault";
	public static final boolean DEBUG = false;

	/**
	 * Connection callbacks only flip isConnected and republish the status; they do not restart or
	 * relink the backend.
	 */
	@Override
	public void isOffline(BackendConnector backend) {
		isConnected = false;
		updateCurrentStatus();
	}

	@Override
	public void isOnline(BackendConnector backend) {
		isConnected = true;
		updateCurrentStatus();
	}

	/**
	 * Snapshot of connection and account state; updateCurrentStatus creates a new instance on
	 * every change, so subscribers get a new object rather than an updated one.
	 */
	public static class SyncStatus {
		public String activeUserId;
		public SyncDefault service;
		public boolean hasConnection;
		/**
		 * Last backend login result code: -1 before any result or after logout, 0 treated as
		 * success by start().
		 */
		public int loggedIn;
		public String loggedInUserId;
		public String loggedInUserName;
		public String loggedInMail;
		public boolean activeAnonymous;
		public boolean activeRegularAccount;

		public SyncStatus(SyncDefault service, boolean hasConnection, int loggedIn, String loggedInUserId, String loggedInUserName, String loggedInMail, boolean activeAnonymous, boolean activeRegularAccount, String activeUser) {
			this.service = service;
			this.hasConnection = hasConnection;
			this.loggedIn = loggedIn;
			this.loggedInUserId = loggedInUserId;
			this.loggedInUserName = loggedInUserName;
			// Normalized so mail() returns "" rather than null when no mail is known.
			this.loggedInMail = (loggedInMail != null) ? loggedInMail : "";
			this.activeAnonymous = activeAnonymous;
			this.activeRegularAccount = activeRegularAccount;
		}

		public boolean usingAnonymousAccount() {
			return activeAnonymous;
		}

		public boolean usingAccount() {
			return activeRegularAccount;
		}

		public String userName() {
			return loggedInUserName;
		}

		public String mail() {
			return loggedInMail;
		}

		public String userId() {
			return loggedInUserId;
		}

		public SyncDefault getService() {
			return this.service;
		}
	}

	/**
	 * Managed only through from() and destroy().
	 */
	static SyncDefault singleton;

	Sync sync;
	Context cxt;
	PushBackend pushBackend;

	private boolean isConnected = false;
	/**
	 * Session fields are set only from backend login or change results and reset by logout();
	 * preferences hold the durable credentials.
	 */
	private int _loggedInCode = -1;
	private String _loggedInUserId;
	private String _loggedInUserName;
	private String _loggedInUserMail;

	SyncStatus currentStatus;


	/**
	 * Every subscriber receives each status published by setCurrentStatus.
	 */
	ArrayList<RxSubscriber<RxValueObserver<SyncStatus>>> subscribers = new ArrayList<>();
	RxSubscription logoutSubscription = null;

	/**
	 * cxt must be assigned before updateCurrentStatus because the status reads preferences through
	 * it; the first status is built before the backend exists, so hasConnection starts false.
	 */
	SyncDefault(Context cxt) {
		this.cxt = cxt;
		this.updateCurrentStatus();
		this.sync = Sync.from(cxt);
		this.sync.addConnectionListener(this);
		this.pushBackend = new PushBackend(this.sync,
				cxt.getString(R.string.sync_host),
				cxt.getResources().getInteger(R.integer.sync_port),
				cxt.getString(R.string.sync_certificate),
				cxt.getString(R.string.sync_domain),
				Arrays.asList(cxt.getResources().getStringArray(R.array.sync_prefixes)),
				Arrays.asList(cxt.getResources().getStringArray(R.array.sync_types)));
		// Starts login at once, so creating the singleton already begins connecting.
		start();
	}

	public PushBackend backend() {
		return this.pushBackend;
	}

	@Override
	public void subscribed(RxSubscriber<RxValueObserver<SyncStatus>> subscriber, Object identification) {
		subscribers.add(subscriber);
		// currentStatus is set in the constructor, so in practice a new subscriber immediately
		// receives the latest snapshot.
		if (currentStatus != null) {
			subscriber.onExecute(new RxValueObserver.EventNext<SyncStatus>(currentStatus));
			subscriber.onStable();
		}
	}

	@Override
	public void unsubscribed(RxSubscriber<RxValueObserver<SyncStatus>> subscriber, Object identification) {
		subscribers.remove(subscriber);
	}

	/**
	 * Each call wraps this instance as the source, so all observables share one subscriber list.
	 */
	public RxObservable<RxValueObserver<SyncStatus>, Object> status() {
		return RxObservable.Create(this);
	}

	private void updateCurrentStatus() {
		// Combines in-memory session data with the account mode derived from preferences at the
		// time of the call.
		SyncStatus status = new SyncStatus(
				this,
				isConnected,
				_loggedInCode,
				_loggedInUserId,
				_loggedInUserName,
				_loggedInUserMail,
				usingAnonymousAccount(),
				usingAccount(),
				usingAnonymousAccount() ? activeAnonymousUsername() : activeUserId()
		);
		setCurrentStatus(status);
	}

	private void setCurrentStatus(SyncStatus status) {
		currentStatus = status;
		// Delivery is synchronous on the caller's thread, including the threads that backend
		// callbacks run on.
		for (RxSubscriber<RxValueObserver<SyncStatus>> subscriber : subscribers) {
			subscriber.onExecute(new RxValueObserver.EventNext<SyncStatus>(status));
			subscriber.onStable();
		}
	}

	/**
	 * Anonymous mode depends only on whether an anonymous password is stored.
	 */
	private boolean usingAnonymousAccount() {
		return activeAnonymousPassword() != null;
	}

	private boolean usingAccount() {
		// Needs both a user id and a decodable token; stored anonymous credentials take precedence
		// and make this false.
		return activeUserId() != null && activeToken() != null && !usingAnonymousAccount();
	}

	private String activeUserId() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
		return pref.getString("account_login-userid", null);
	}

	private byte[] activeToken() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
		String value = pref.getString("account_login-token", null);
		if (value != null) {
			byte[] data;
			try {
				// A malformed stored token decodes to null, which makes usingAccount() false just
				// as if no token were stored.
				data = Base64.decode(value, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				data = null;
			}
			return data;
		}
		return null;
	}

	private String activeAnonymousUsername() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
		return pref.getString("user", null);
	}

	private String activeAnonymousPassword() {
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
		return pref.getString("password", null);
	}

	private void storeUserId(String userId) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
		// A null or empty id removes the key instead of storing "".
		if (userId == null || userId.length() == 0) {
			settings.edit().remove("account_login-userid").commit();
		} else {
			settings.edit().putString("account_login-userid", userId).commit();
		}
	}

	private void storeToken(byte[] token) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
		// A null or zero-length token removes the key; anything else is saved as Base64.
		if (token == null || token.length == 0) {
			settings.edit().remove("account_login-token").commit();
		} else {
			String value = Base64.encodeToString(token, Base64.DEFAULT);
			settings.edit().putString("account_login-token", value).commit();
		}
	}

	/**
	 * Fills in only the missing anonymous user or password with a random UUID; existing values are
	 * kept.
	 */
	private void ensureAnonymousAccount() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
		if (pref.getString("user", null) == null) {
			String value = UUID.randomUUID().toString();
			pref.edit().putString("user", value).commit();
		}
		if (pref.getString("password", null) == null) {
			String value = UUID.randomUUID().toString();
			pref.edit().putString("password", value).commit();
		}
	}

	/**
	 * Does nothing after teardown or while a regular account is active. Otherwise it overwrites
	 * any anonymous credentials with fresh UUIDs. Because usingAccount() stays false, start() then
	 * takes the anonymous createUser path.
	 */
	public void createAnonymousAccount() {
		if (pushBackend != null && !usingAccount()) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
			String user = UUID.randomUUID().toString();
			String password = UUID.randomUUID().toString();
			pref.edit().putString("user", user).putString("password", password).commit();
			updateCurrentStatus();
			pushBackend.unlink();
			start();
		}
	}

	/**
	 * Removes both anonymous and token credentials in one commit, leaving neither account mode
	 * active.
	 */
	private void clearLoginInfo() {
		Log.i(TAG, "clearLoginInfo()");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("user");
		editor.remove("password");
		editor.remove("account_login-userid");
		editor.remove("account_login-token");
		editor.commit();
	}

	private void clearAnonymousAccount() {
		Log.i(TAG, "clearAnonymousAccount()");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("user");
		editor.remove("password");
		editor.commit();
	}

	/**
	 * Prefixes the anonymous name, e.g. user "abc" gives "user-abc"; null when no anonymous user
	 * is stored.
	 */
	private String anonymousAccountPrefix() {
		String user = activeAnonymousUsername();
		if (user == null) {
			return null;
		}
		return "user-" + user;
	}

	/**
	 * Later calls return the existing instance whatever context they pass; only the application
	 * context is kept to avoid holding an activity.
	 */
	public static SyncDefault from(Context context) {
		if (singleton != null) {
			return singleton;
		}
		singleton = new SyncDefault(context.getApplicationContext());
		return singleton;
	}

	/**
	 * Clearing the field after teardown makes the next from() build a new instance and log in
	 * again.
	 */
	public static void destroy() {
		if (singleton != null) {
			singleton.tearDown();
		}
		singleton = null;
	}

	/**
	 * Start then resume on activation, and pause then stop on deactivation, mirroring the usual
	 * lifecycle order.
	 */
	public void onActivate() {
		sync.onStart();
		sync.onResume();
	}

	public void onDeactive() {
		sync.onPause();
		sync.onStop();
	}

	/**
	 * With pushBackend null, start() does nothing, download() is skipped and the account methods
	 * hand null to their callbacks.
	 */
	private void tearDown() {
		if (pushBackend != null) {
			pushBackend.unlink();
		}
		pushBackend = null;
		sync.removeConnectionListener(this);
		Log.i(TAG, "tearDown()");
	}

	/**
	 * Picks a login path: a token account first, otherwise the anonymous credentials. With
	 * neither, it only links.
	 */
	private void start() {
		if (pushBackend == null) {
			return;
		}

		// Local copy, so the callbacks keep using this backend even if tearDown nulls the field
		// later.
		final PushBackend pushBackend = this.pushBackend;

		if (usingAccount()) {
			// Token login drops any leftover anonymous credentials before logging in.
			clearAnonymousAccount();
			pushBackend.loginWithToken(activeUserId(), activeToken(), new Callback<PushBackend.LoginResult>() {
				@Override
				public void got(PushBackend.LoginResult loginResult) {
					// store session
					_loggedInCode = loginResult.code;
					_loggedInUserId = loginResult.userId;
					_loggedInUserName = loginResult.userName;
					_loggedInUserMail = loginResult.userMail;
					updateCurrentStatus();
					// if it fails and login as old, create anonymous user
					if (loginResult.code != 0 && usingAnonymousAccount()) {
						Log.i(TAG, "account_login with token failed, doing old style account_login");
						pushBackend.unlink();
						pushBackend.createUser(activeAnonymousUsername(), activeAnonymousPassword(), null, new Callback<PushBackend.LoginResult>() {
							@Override
							public void got(PushBackend.LoginResult loginResult) {
								_loggedInCode = loginResult.code;
								_loggedInUserId = loginResult.userId;
								_loggedInUserName = loginResult.userName;
								_loggedInUserMail = loginResult.userMail;
								updateCurrentStatus();
							}
						}, SyncDefault.this);
						pushBackend.link();
					}
				}
			});
		} else if (usingAnonymousAccount()) {
			pushBackend.createUser(activeAnonymousUsername(), activeAnonymousPassword(), null, new Callback<PushBackend.LoginResult>() {
				@Override
				public void got(PushBackend.LoginResult loginResult) {
					_loggedInCode = loginResult.code;
					_loggedInUserId = loginResult.userId;
					_loggedInUserName = loginResult.userName;
					_loggedInUserMail = loginResult.userMail;
					updateCurrentStatus();
				}
			}, SyncDefault.this);
		}

		// Linking happens on every path, including when no credentials exist.
		pushBackend.link();
	}

	public void createUser(final String username, final String password, final String email, final Callback<PushBackend.LoginResult> callback) {
		// Stored credentials are cleared before the null-backend check, so even a failed call
		// leaves the user logged out in preferences.
		clearLoginInfo();

		final PushBackend pushBackend = this.pushBackend;
		if (pushBackend == null) {
			if (callback != null) {
				callback.got(null);
			}
			return;
		}
		// Runs on the backend's handler so that unlink, create and link happen in that order on
		// one thread.
		pushBackend.operatesOn().post(new Runnable() {
			@Override
			public void run() {
				// make sure to unlink first
				pushBackend.unlink();
				pushBackend.createUser(username, password, email, new Callback<PushBackend.LoginResult>() {
					@Override
					public void got(PushBackend.LoginResult loginResult) {
						_loggedInCode = loginResult.code;
						_loggedInUserId = loginResult.userId;
						_loggedInUserName = loginResult.userName;
						_loggedInUserMail = loginResult.userMail;
						updateCurrentStatus();
						if (callback != null) {
							callback.got(loginResult);
						}
					}
				}, SyncDefault.this);
				pushBackend.link();
			}
		});
	}

	public void loginWithPassword(final String usernameOrMailAddress, final String password, final Callback<PushBackend.LoginResult> callback) {
		// Clears stored credentials first, like createUser; the new token arrives through
		// got(RequestTokenResult).
		clearLoginInfo();

		final PushBackend pushBackend = this.pushBackend;
		if (pushBackend == null) {
			if (callback != null) {
				callback.got(null);
			}
			return;
		}
		pushBackend.operatesOn().post(new Runnable() {
			@Override
			public void run() {
				// make sure to unlink first
				pushBackend.unlink();
				pushBackend.loginWithPassword(usernameOrMailAddress, password, new Callback<PushBackend.LoginResult>() {
					@Override
					public void got(PushBackend.LoginResult loginResult) {
						_loggedInCode = loginResult.code;
						_loggedInUserId = loginResult.userId;
						_loggedInUserName = loginResult.userName;
						_loggedInUserMail = loginResult.userMail;
						updateCurrentStatus();
						if (callback != null) {
							callback.got(loginResult);
						}
					}
				}, SyncDefault.this);
				pushBackend.link();
			}
		});
	}

	/**
	 * Only forwards the request; account state and status are untouched.
	 */
	public void forgotPassword(final String usernameOrMailaddress, final Callback<PushBackend.ForgotPasswordResult> callback) {
		final PushBackend pushBackend = this.pushBackend;
		if (pushBackend == null) {
			if (callback != null) {
				callback.got(null);
			}
			return;
		}
		pushBackend.operatesOn().post(new Runnable() {
			@Override
			public void run() {
				pushBackend.forgotPassword(usernameOrMailaddress, callback);
			}
		});
	}

	/**
	 * Memory and preferences are cleared and the logged-out status is published before the backend
	 * work is posted, so subscribers see the logout at once.
	 */
	public void logout() {
		final PushBackend pushBackend = this.pushBackend;

		_loggedInCode = -1;
		_loggedInUserId = null;
		_loggedInUserName = null;
		_loggedInUserMail = null;
		clearLoginInfo();
		updateCurrentStatus();

		if (pushBackend != null) {
			pushBackend.operatesOn().post(new Runnable() {
				@Override
				public void run() {
					// make sure to unlink first
					pushBackend.unlink();
					pushBackend.logout();
					// Erases local "user" data between backend logout and relinking, so the next
					// session starts without it.
					sync.eraseLocally("user");
					pushBackend.link();
				}
			});
		}
	}

	public void changeUser(final String newUserName, final String newPassword, final String newMail, final String oldPassword, final Callback<PushBackend.ChangeUserResult> callback) {
		final PushBackend pushBackend = this.pushBackend;
		// Anonymous accounts return silently and the callback is never called;
		// convertAnonymousAccount handles them.
		if (usingAnonymousAccount()) {
			return;
		}
		if (pushBackend == null) {
			if (callback != null) {
				callback.got(null);
			}
			return;
		}
		pushBackend.operatesOn().post(new Runnable() {
			@Override
			public void run() {
				pushBackend.changeUser(newUserName, newPassword, newMail, oldPassword, new Callback<PushBackend.ChangeUserResult>() {
					@Override
					public void got(PushBackend.ChangeUserResult changeUserResult) {
						// Null or empty results leave the stored name unchanged.
						if (changeUserResult.userName != null && changeUserResult.userName.length() > 0) {
							_loggedInUserName = changeUserResult.userName;
						}
						if (changeUserResult.mail != null && changeUserResult.mail.length() > 0) {
							_loggedInUserMail = (changeUserResult.mail.length() == 1 ? null : changeUserResult.mail);
						}
						updateCurrentStatus();
						if (callback != null) {
							callback.got(changeUserResult);
						}
					}
				});
			}
		});
	}

	/**
	 * Reads the pushBackend field rather than a captured copy. A password code of 0 removes the
	 * anonymous credentials, so usingAnonymousAccount() turns false and the status reports a
	 * regular account.
	 */
	private void _convertAnonymousAccountHelper(String newPassword, String newMail, String oldPassword, final Callback<PushBackend.ChangeUserResult> callback) {
		// change password & mail
		pushBackend.changeUser(
				null,
				newPassword,
				newMail,
				oldPassword,
				new Callback<PushBackend.ChangeUserResult>() {
					@Override
					public void got(PushBackend.ChangeUserResult changeUserResult) {
						// remove anonymous user
						if (changeUserResult.password == 0) {
							clearAnonymousAccount();
						}
						if (changeUserResult.mail != null) {
							_loggedInUserMail = changeUserResult.mail;
						}
						updateCurrentStatus();
						if (callback != null) {
							callback.got(changeUserResult);
						}
					}
				});
	}

	/**
	 * Only for anonymous accounts; otherwise the callback is never called. The rename is skipped
	 * when no name is given or the name is unchanged. The password and mail change always follows
	 * a successful rename.
	 */
	public void convertAnonymousAccount(
			final String newUserName,
			final String newPassword,
			final String newMail,
			final Callback<PushBackend.ChangeUserResult> callback
	) {
		final PushBackend pushBackend = this.pushBackend;
		if (!usingAnonymousAccount()) {
			return;
		}
		if (pushBackend == null) {
			if (callback != null) {
				callback.got(null);
			}
			return;
		}
		// Captured before posting; the anonymous password serves as the old password for both
		// backend calls.
		final String oldPassword = activeAnonymousPassword();
		pushBackend.operatesOn().post(new Runnable() {
			@Override
			public void run() {
				// change user name
				if (newUserName != null && !newUserName.equals(_loggedInUserName)) {
					pushBackend.changeUser(
							newUserName,
							null,
							null,
							oldPassword,
							new Callback<PushBackend.ChangeUserResult>() {
								@Override
								public void got(final PushBackend.ChangeUserResult changeUserResult) {
									// set user and password
									if (changeUserResult.userName == null) {
										// failed
										if (callback != null) {
											callback.got(changeUserResult);
										}
										return;
									}
									_loggedInUserName = changeUserResult.userName;
									// The stored anonymous user name is updated so later anonymous
									// logins use the new name.
									PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext()).edit().putString("user", changeUserResult.userName).commit();
									updateCurrentStatus();
									// change password & mail
									_convertAnonymousAccountHelper(newPassword, newMail, oldPassword, new Callback<PushBackend.ChangeUserResult>() {
										@Override
										public void got(PushBackend.ChangeUserResult passwordResult) {
											if (callback != null) {
												// Merges both steps into one result: the name from
												// the rename, password code and mail from the second
												// call.
												callback.got(new PushBackend.ChangeUserResult(changeUserResult.userName, passwordResult.password, passwordResult.mail));
											}
										}
									});
								}
							}
					);
				} else {
					_convertAnonymousAccountHelper(newPassword, newMail, oldPassword, callback);
				}
			}
		});
	}

	/**
	 * Receives the token issued after a login or user creation.
	 */
	@Override
	public void got(PushBackend.RequestTokenResult requestTokenResult) {
		Log.i(TAG, "storing token " + requestTokenResult.userId + " resulted in code " + requestTokenResult.code);
		if (requestTokenResult.code == 0) {
			storeUserId(requestTokenResult.userId);
			storeToken(requestTokenResult.token);
		} else {
			// On failure only the token keys are removed; anonymous credentials are kept, so
			// anonymous mode can still apply.
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(cxt.getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("account_login-userid");
			editor.remove("account_login-token");
			editor.commit();
		}
		updateCurrentStatus();
	}

	/**
	 * After teardown the request is dropped and the callback is never called.
	 */
	public void download(String id, Handler handler, Callback<Sync.Entry> callback) {
		if (pushBackend != null) {
			pushBackend.download(id, handler, callback);
		}
	}

	public void loadImage(ImageCache cache, String id, String code, ImageView imageView, boolean animateNow, boolean animateLater, ImageCache.StatusUpdate statusUpdate, int width, int height, boolean crop) {
		// The image is identified by id for download and by code for its cache file name.
		cache.loadImage(new Image(this, id, code), imageView, animateNow, animateLater, statusUpdate, width, height, crop);
	}

	/**
	 * Cache spec that fetches an image through SyncDefault and writes the payload into the cache
	 * directory under the name given by code.
	 */
	public static class Image extends ImageCache.ImageSpecDownloadable {

		SyncDefault sync;
		String id;

		public Image(SyncDefault sync, String encryptedId, String code) {
			// -1 marks an unknown modification time, so obtain() skips setting one.
			super(-1L, code);
			this.sync = sync;
			this.id = encryptedId;
		}

		@Override
		public void obtain(final Context cxt, final File imageCacheDir, byte[] buffer, final ImageCache.ObtainComplete notify) {
			final long lastModified = this.lastModifiedAt;
			sync.download(id, null, new Callback<Sync.Entry>() {
				@Override
				public void got(Sync.Entry entry) {
					OutputStream os = null;
					try {
						// Written to a .tmp file and renamed afterwards, so the final name only
						// appears once the payload is fully written.
						File out = new File(imageCacheDir, code + ".tmp");
						os = new FileOutputStream(out);
						os.write(entry.payload, 0, entry.payload.length);
						os.flush();
						os.close();
						if (lastModified != -1) {
							out.setLastModified(lastModified);
						}
						out.renameTo(new File(imageCacheDir, code));
						notify.didFinishObtain(true);
						// Returning here still runs the finally block; any exception skips this
						// and reports failure below.
						return;
					} catch (Exception ex) {
						// nothing to do here
					} finally {
						try {
							if (os != null) {
								os.flush();
								os.close();
							}
						} catch (IOException e) {
							// nothing to do here
						}
					}
					notify.didFinishObtain(false);
				}
			});
		}

		@Override
		public boolean isObtainable(Context context, File imageCacheDir) {
			// Requires an owning SyncDefault and an id in addition to the base class checks.
			return sync != null && id != null && super.isObtainable(context, imageCacheDir);
		}

	}

}
