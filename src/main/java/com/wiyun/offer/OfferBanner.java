/*
 * A banner view that shows one reward offer at a time. It loads an offer list from a cached JSON
 * file, or has OfferHttpClient fetch it, and drops offers that do not apply. A background thread
 * then picks one at random and loads its icon from a disk cache or over HTTP. The UI thread then
 * adds an AdContainer for it and animates it in over the previous one. The flags loading and
 * transitioning, together with currentAd and selectedOffer, are shared by these steps and keep one
 * load and one swap running at a time. Nothing loads until WiOffer has offer settings, so
 * WiOffer.init must run before initOffers can do any work.
 */
package com.wiyun.offer;

import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.EventListener;
import com.wiyun.offer.event.Request;
import com.wiyun.offer.locale.Strings;
import com.wiyun.offer.model.Offer2;
import com.wiyun.offer.model.OfferDatabase;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A FrameLayout whose children are AdContainer views: usually one, and two while a transition
 * moves from the old ad to the new one.
 */
public class OfferBanner extends FrameLayout implements View.OnClickListener {
    public OfferBanner(Context context) {
		this(context, null, 0);
	}

	public OfferBanner(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Registers the listener before initOffers so that a fetch started there can deliver its
	 * result; onAttachedToWindow adds the same listener again.
	 */
	public OfferBanner(Context context, String appKey, String secretKey) {
		this(context);
		EventDispatcher.getInstance().addListener(eventListener);
		WiOffer.init(context, appKey, secretKey);
		initOffers();
	}

	/**
	 * Takes the same steps as the key constructor; the XML constructor calls it once it has read
	 * the keys from the layout attributes.
	 */
	public void initAdView(Context context, String appKey, String secretKey) {
		EventDispatcher.getInstance().addListener(eventListener);
		WiOffer.init(context, appKey, secretKey);
		initOffers();
	}

	/**
	 * The last filtered offer JSON built by initOffers, handed to the selection thread through
	 * this field.
	 */
	String cachedOffersJson = null;

	/**
	 * Entry point for every load: the key constructors, initAdView, onAttachedToWindow, the
	 * refresh timer and the event listener all call it. It filters the cached offers, rewrites the
	 * file, and starts selectOffer on a new thread; without a file it only requests a fetch.
	 */
	public synchronized void initOffers() {
		// Without settings it returns before setting loading, so a later call can still start a
		// load.
		if(WiOffer.getOfferSettings() == null){
			return;
		}
		// A call made while a load or transition is running returns, so one load at a time places
		// an ad. A load that fetches the offers first goes on when they arrive (eventListener).
		if (loading || transitioning) {
			return;
		}
		selectedOffer = null;
		// Stays true until placeAdView, an empty or failed selection, the catch below, or the
		// event listener clears it.
		loading = true;
		try {

			if (WiOffer.offersFile.exists()) {
				byte[] bytes = ImageUtil.readFileBytes(WiOffer.offersFile);
				if (bytes != null) {
					String json = ImageUtil.fromUtf8(bytes);
					if (!TextUtils.isEmpty(json)) {
						List<Offer2> offers = ImageUtil.parseOffers(json);

						int size = offers.size();
						String packageName = WiOffer.getContext()
								.getPackageName();
						// Walks backwards so that remove(i) never shifts an item that has not been
						// checked yet; with 3 offers, removing index 2 and then 1 leaves index 0
						// in place. Offers for this app, completed offers, and offers with
						// objective 2 or lower whose package is already installed are dropped.
						for (int i = size - 1; i >= 0; i--) {
							Offer2 offer2 = offers.get(i);
							if (packageName.equals(offer2.getPackageName())) {
								offers.remove(i);
							} else if (OfferDatabase.isOfferCompleted(offer2
									.getId())) {
								offers.remove(i);
							} else if (offer2.getObjective() <= 2
									&& WiOffer.isPackageInstalled(offer2
											.getPackageName())) {
								offers.remove(i);
							}
						}
						String body = Offer2.toJsonArray(offers);

						// An empty result is not written, so the file keeps its previous contents.
						if (body != null && !"".equals(body)) {
							ImageUtil.writeStringToFile(WiOffer.offersFile, body);
						}
						// Set even when the filtered list is empty. selectOffer reads the field
						// when its thread runs, not when the thread is created.
						this.cachedOffersJson = body;
						new Thread() {
							@Override
							public void run() {
								selectOffer(cachedOffersJson);
							}
						}.start();

					}
				}
			} else {
				// Nothing is placed here and loading stays true; the listener clears it once the
				// fetched list is handled.
				OfferHttpClient.fetchOffers("offers");
			}
		} catch (Exception e) {
			// Clearing loading after any failure lets the next call, for example from the refresh
			// timer, try again.
			Log.e("WiYun", Strings.get(9));
			loading = false;
		}
	}

	/**
	 * Sets up focus and clicks, removes stale cache files, then reads the custom attributes from
	 * the app's own resource namespace.
	 */
	public OfferBanner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setClickable(true);

		// One day in milliseconds: 1000 * 3600 * 24 = 86,400,000. Cached files older than this are
		// deleted on every construction; the offer database beside them is kept.
		long cacheMaxAge = 1000 * 3600 * 24;
		File externalStorage = new File(Environment
				.getExternalStorageDirectory(), ".wiyun/wioffer/");

		// listFiles returns null when the folder is missing or unreadable, in which case nothing
		// is deleted.
		File[] files = externalStorage.listFiles();
		if (files != null) {
			long now = System.currentTimeMillis();
			for (File f : files) {
				if ((now - f.lastModified()) > cacheMaxAge && !f.getName().startsWith("wioffer.db")) {
					f.delete();
				}
			}
		}

		// A banner built in code has no attributes, so it gets no keys here and loads only after
		// onAttachedToWindow or the key constructor.
		if (attrs != null) {
			String xmlns = "http://schemas.android.com/apk/res/"
					+ context.getPackageName();
			// 0 is taken to mean unset, so a fully transparent color cannot be chosen through
			// these attributes.
			int textColor = attrs.getAttributeUnsignedIntValue(xmlns,
					"textColor", 0);
			int bgColor = attrs.getAttributeUnsignedIntValue(xmlns,
					"backgroundColor", 0);
			if (textColor != 0) {
				setTextColor(textColor);
			}
			if (bgColor != 0) {
				setBackgroundColor(bgColor);
			}

			// The default of 0 turns the refresh timer off; a value from 1 to 59 is passed to
			// OfferHttpClient.logAndThrow.
			setRefreshInterval(attrs.getAttributeIntValue(xmlns,
					"refreshInterval", 0));
			setGoneIfFail(attrs.getAttributeBooleanValue(xmlns, "goneIfFail",
					isGoneIfFail()));

			// Defaults to 1; see playTransition for how each value is mapped to an animation.
			transitionType = attrs.getAttributeIntValue(xmlns, "transition",
					1);

			appKey = attrs.getAttributeValue(xmlns, "appKey");
			secretKey = attrs.getAttributeValue(xmlns, "secretKey");

			hidePoints = attrs.getAttributeBooleanValue(xmlns, "hidePoints",
					false);
			hideDownIcon = attrs.getAttributeBooleanValue(xmlns,
					"hideDownIcon", true);

			// Runs after every attribute is read, so colors, transition and flags are set before
			// the first ad is placed.
			initAdView(context, appKey, secretKey);
		}

	}

	/**
	 * Receives the fetch results from the event dispatcher; it is registered while the view is
	 * attached and removed in onDetachedFromWindow.
	 */
	private EventListener eventListener = new EventListener() {
		@Override
		public void onWYEvent(Request request) {
			switch (request.action) {
			case 1:
				// On action 1 the result is the fetched offer list. It is filtered, written to
				// offersFile, and initOffers then reloads from that file. An empty result is
				// neither written nor reloaded. Without the file no ad is being placed: a load
				// waiting for these offers ends once they are written, or when none came.
				boolean waiting = !WiOffer.offersFile.exists();
				// A failed fetch writes nothing, but the check after this block still clears a
				// waiting load.
				if (!request.failed) {
					try {
						String packageName = getContext().getPackageName();

						// The cast is unchecked; a result of another type throws a
						// ClassCastException, which the catch below logs.
						List<Offer2> list = ((List<Offer2>) request.result);
						int j = list.size();
						// Drop offers for this app, completed offers and installed apps.
						for (int i = j - 1; i >= 0; i--) {
							Offer2 offer2 = list.get(i);
							if (packageName.equals(offer2.getPackageName())) {
								list.remove(i);
							} else if (OfferDatabase.isOfferCompleted(offer2
									.getId())) {
								list.remove(i);
							} else if (offer2.getObjective() <= 2
									&& WiOffer.isPackageInstalled(offer2
											.getPackageName())) {
								list.remove(i);
							}
						}
						String body = Offer2.toJsonArray(list);
						if (body != null && !"".equals(body)) {
							ImageUtil.writeStringToFile(WiOffer.offersFile, body);
							// Clearing loading first lets the initOffers call below pass its guard
							// and read the file just written. When the file already existed, a
							// load may still be running, and initOffers then returns at its guard.
							if (waiting) {
								loading = false;
							}
							initOffers();
						}
					} catch (Exception e) {
						Log.e("WiYun", Strings.get(9));
					}
				}
				if (waiting && !WiOffer.offersFile.exists()) {
					loading = false;
				}
				break;
			// On success action 6 starts a fresh load; on failure only an error is logged.
			case 6:
				if (request.failed) {
					Log.e("WiYun", Strings.get(9));
				} else {

					initOffers();

				}
				break;
			}
		}
	};

	public void onClick(View v) {
		
	}

	/**
	 * Runs on a background thread because the icon may be fetched over HTTP. The offer shown is a
	 * copy of one picked at random, with ad type 2 and a reward text built from the bonus.
	 */
	private void selectOffer(String json) {
		// A failure anywhere clears loading through the outer catch, and nothing is placed.
		try {

			List<Offer2> offers = ImageUtil.parseOffers(json);
			// Stays empty unless the settings supply a debug commit, which is added to the end of
			// the reward text.
			String debugCommit = "";
			DefaultHttpClient client = null;
			if (WiOffer.getOfferSettings() != null
					&& !TextUtils.isEmpty(WiOffer.getOfferSettings().getDebugCommit())) {
				debugCommit = WiOffer.getOfferSettings().getDebugCommit();
			}
			if (offers.size() > 0) {
				int bound = offers.size();
				// Picks an index in [0, bound); with 4 offers and a random value of 0.9, the index
				// is (int) 3.6 = 3.
				int offset = (int) (Math.random() * bound);
				Offer2 offer2 = offers.get(offset);
				// Draws again while the pick matches the ad on screen, but only when there is more
				// than one offer; with a single offer the same ad can be shown again.
				while (bound > 1
						&& currentAd != null
						&& offer2.getId()
								.equals(currentAd.getAd().getId())) {
					offset = (int) (Math.random() * bound);
					offer2 = offers.get(offset);
				}
				// A copy with ad type 2 and no bitmap yet, so the icon below is decoded for this
				// copy alone.
				selectedOffer = new Offer2();
				selectedOffer.setAdType(2);
				selectedOffer.setUrl(offer2.getUrl());
				selectedOffer.setIcon(null);
				selectedOffer.setIconUrl(offer2.getIconUrl());
				selectedOffer.setDescription(offer2.getDescription());
				selectedOffer.setName(offer2.getName());
				// The reward text is locale string 16, then string 15, then the bonus number, then
				// debugCommit.
				selectedOffer.setRewardText(Strings.get(16)
						+ Strings.get(15) + offer2.getBonus()
						+ debugCommit);
				selectedOffer.setDownIconUrl("");
				selectedOffer.setId(offer2.getId());
				selectedOffer.setType(offer2.getType());
				selectedOffer.setObjective(offer2.getObjective());
				selectedOffer.setBonus(offer2.getBonus());
				selectedOffer.setPackageName(offer2.getPackageName());

				if (!TextUtils.isEmpty(selectedOffer.getIconUrl())) {

					// The cache file name is hexDigest applied twice to the icon URL. The write
					// below builds the same name, and the daily cleanup in the constructor removes
					// icons older than one day.
					File bitmapCache = new File(Environment
							.getExternalStorageDirectory(), ".wiyun/wioffer/"
							+ ImageUtil.hexDigest(ImageUtil.hexDigest(selectedOffer
									.getIconUrl())));
					byte[] bytes = ImageUtil.readFileBytes(bitmapCache);
					if (bytes != null) {
						selectedOffer.setIcon(ImageUtil.decodeBitmap(bytes, 0,
								bytes.length));
					}

					try {
						// The network is used only when the cached file is missing or does not
						// decode.
						if (selectedOffer.getIcon() == null) {

							client = ImageUtil.createHttpClient();
							HttpGet get = new HttpGet(ImageUtil
									.escapeUrl(selectedOffer.getIconUrl()));

							HttpResponse resp = client.execute(get);
							// Any status below 300 is taken as success.
							if (resp.getStatusLine().getStatusCode() < 300) {
								bytes = ImageUtil.readResponseBody(resp);
								selectedOffer.setIcon(ImageUtil.decodeBitmap(bytes, 0,
										bytes.length));
								// Only bytes that decode to a bitmap are cached, so a response
								// that is not an image is never stored.
								if (selectedOffer.getIcon() != null) {
									bitmapCache = new File(Environment
											.getExternalStorageDirectory(),
											".wiyun/wioffer/"
													+ ImageUtil.hexDigest(ImageUtil
															.hexDigest(selectedOffer
																	.getIconUrl())));
									ImageUtil.writeBytesToFile(bitmapCache, bytes);

								}
							}
						}
					} catch (SocketTimeoutException ste) {
						Log.e("WiYun", "Exception getting a new icon from server.",
								ste);
					} catch (Exception e) {
						Log.e("WiYun", "Exception getting a new icon from server.",
								e);
					} finally {
						// Shutting down the connection manager releases the client's connections,
						// whether or not the request succeeded.
						if (client != null) {
							// Release the ClientConnectionManager
							client.getConnectionManager().shutdown();
						}
					}

				}

				if (!TextUtils.isEmpty(selectedOffer.getDownIconUrl())) {

					File bitmapCache = new File(Environment
							.getExternalStorageDirectory(), ".wiyun/wioffer/"
							+ ImageUtil.hexDigest(ImageUtil.hexDigest(selectedOffer
									.getDownIconUrl())));
					byte[] bytes = ImageUtil.readFileBytes(bitmapCache);
					if (bytes != null) {
						selectedOffer.setDownIcon(ImageUtil.decodeBitmap(bytes, 0,
								bytes.length));
					}

					try {
						if (selectedOffer.getDownIcon() == null) {

							client = ImageUtil.createHttpClient();
							HttpGet get = new HttpGet(ImageUtil
									.escapeUrl(selectedOffer.getDownIconUrl()));

							HttpResponse resp = client.execute(get);
							if (resp.getStatusLine().getStatusCode() < 300) {
								bytes = ImageUtil.readResponseBody(resp);
								selectedOffer.setDownIcon(ImageUtil.decodeBitmap(bytes, 0,
										bytes.length));
								if (selectedOffer.getDownIcon() != null) {
									bitmapCache = new File(Environment
											.getExternalStorageDirectory(),
											".wiyun/wioffer/"
													+ ImageUtil.hexDigest(ImageUtil
															.hexDigest(selectedOffer
																	.getDownIconUrl())));
									ImageUtil.writeBytesToFile(bitmapCache, bytes);

								}
							}
						}
					} catch (SocketTimeoutException ste) {
						Log.e("WiYun", "Exception getting a new down icon from server.", ste);
					} catch (Exception e) {
						Log.e("WiYun", "Exception getting a new down icon from server.", e);
					} finally {
						if (client != null) {
							// Release the ClientConnectionManager
							client.getConnectionManager().shutdown();
						}
					}
				}

				// getHandler returns null until the view is attached to a window, so this thread
				// polls every 100 ms. Until it posts, loading stays true and other initOffers
				// calls return early.
				new Thread() {
					@Override
					public void run() {
						try {
							Handler handler = getHandler();
							while (handler == null) {
								Thread.sleep(100);
								handler = getHandler();
							}
							handler.post(new Runnable() {
								public void run() {
									placeAdView();
								}
							});
						} catch (Exception e) {
							Log.e("WiYun", "Unhandled exception requesting a fresh ad.", e);
						}
					}
				}.start();
			} else {
				// With no offers left nothing is placed, and any current ad stays on screen.
				loading = false;
			}
		} catch (Exception e) {
			Log.e("WiYun", "Unhandled exception getting a offer.", e);
			loading = false;
		}
	}

	/**
	 * Runs on the UI thread via the handler post. It adds a container for selectedOffer and
	 * animates it in, or swaps it in directly while the banner is hidden.
	 */
	private void placeAdView() {
		if (currentAd != null) {
			currentAd.setVisibility(View.VISIBLE);
		}
		if (selectedOffer != null) {
			synchronized (this) {
				// Only the first ad fades in; each later one goes through playTransition.
				boolean firstAd = (currentAd == null);
				AdContainer adContainer = new AdContainer(this.getContext(),
						this.selectedOffer);
				adContainer.setBanner(this);

				// Unset colors (0) fall back to a black background and white text.
				int backgroundColor = getBackgroundColor();
				if (backgroundColor == 0) {
					backgroundColor = Color.BLACK;
				}
				int textColor = getTextColor();
				if (textColor == 0) {
					textColor = Color.WHITE;
				}
				adContainer.setBackgroundColor(backgroundColor);
				adContainer.setTextColor(textColor);

				// Calls super to get the real visibility, because the override below reports GONE
				// while there is no ad and goneIfFail is set.
				int visibility = super.getVisibility();
				adContainer.setVisibility(visibility);

				try {
					this.addView(adContainer);
					// When visible, the new container sits on top of the old one; the animation's
					// end handler later removes the old container and updates currentAd.
					if (visibility == View.VISIBLE) {
						if (firstAd) {
							this.fadeInAd(adContainer);
						} else {
							this.playTransition(adContainer);
						}
					} else {
						// When hidden, no animation is played, so the old container is removed and
						// its icon recycled right away.
						if (currentAd != null) {
							this.removeView(currentAd);
						}
						if ((currentAd != null)
								&& (currentAd.getAd() != null)) {
							currentAd.getAd().recycleIcon();
						}
						currentAd = adContainer;
					}
				} catch (Exception e) {
					Log
							.e("WiYun",
									"Unhandled exception placing AdContainer into OfferBanner.",
									e);
				}
			}
		} else {
			// With no selection, a current ad that has lost its parent is added back.
			if ((currentAd != null) && (currentAd.getParent() == null)) {
				this.addView(currentAd);
			}
		}
		// Cleared on every path, so the next refresh can load again.
		loading = false;
	}

	public int getRefreshInterval() {
		return refreshInterval;
	}

	/**
	 * The interval is in seconds. Values of 0 or below become 0, which stops the timer, and 120
	 * schedules a reload every 120 s; values from 1 to 59 are passed to logAndThrow.
	 */
	public void setRefreshInterval(int refreshInterval) {
		int minimalInterval = 60;
		if (refreshInterval <= 0) {
			refreshInterval = 0;
		} else if (refreshInterval < minimalInterval) {
			OfferHttpClient.logAndThrow("OfferBanner.setRefreshInterval("
					+ refreshInterval + ") seconds must be >= "
					+ minimalInterval);
		}

		this.refreshInterval = refreshInterval;
		if (refreshInterval == 0) {
			this.updateRefreshTimer(false);
		} else {
			this.updateRefreshTimer(true);
		}
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		EventDispatcher.getInstance().addListener(eventListener);
		NetworkInfo.init(getContext(), null);
		updateRefreshTimer(true);
		initOffers();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the timer and unregisters the listener, so neither the timer nor fetch events
		// start loads while the view is detached.
		updateRefreshTimer(false);
		NetworkInfo.release();
		EventDispatcher.getInstance().removeListener(eventListener);
		super.onDetachedFromWindow();
	}

	/**
	 * A timer that is already running is not rescheduled, so moving from one nonzero interval to
	 * another keeps the first period until the timer is turned off and on again.
	 */
	protected void updateRefreshTimer(boolean enabled) {
		synchronized (this) {
			if (enabled && (refreshInterval > 0)) {
				if (refreshTimer == null) {
					refreshTimer = new Timer();
					// The timer thread posts to the UI thread, where initOffers runs. With 60 s,
					// both the first delay and the period are 60 * 1000 = 60,000 ms.
					refreshTimer.schedule(new TimerTask() {
						public void run() {
							post(new Runnable() {
								public void run() {
									initOffers();
								}
							});
						}
					}, refreshInterval * 1000, refreshInterval * 1000);
				}
			} else {
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
			}
		}
	}

	/**
	 * New containers get this color in placeAdView; the current one is updated here.
	 */
	public void setTextColor(int textColor) {
		this.textColor = textColor;
		if (currentAd != null) {
			currentAd.setTextColor(textColor);
		}
		this.invalidate();
	}

	public int getTextColor() {
		return textColor;
	}

	private int backgroundColor = 0;
	private int textColor = 0;

	@Override
	public void setBackgroundColor(int backgroundColor) {
		super.setBackgroundColor(backgroundColor);
		this.backgroundColor = backgroundColor;
		if (currentAd != null) {
			currentAd.setBackgroundColor(backgroundColor);
		}
		this.invalidate();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * While set, getVisibility reports GONE until an ad has been placed.
	 */
	private boolean goneIfFail;

	public void setGoneIfFail(boolean goneIfFail) {
		this.goneIfFail = goneIfFail;
	}

	public boolean isGoneIfFail() {
		return goneIfFail;
	}

	@Override
	public void setVisibility(int visibility) {
		int originalVisibility = super.getVisibility();
		if (originalVisibility != visibility) {
			synchronized (this) {
				int childCount = this.getChildCount();
				for (int index = 0; index < childCount; index++) {
					View view = this.getChildAt(index);
					view.setVisibility(visibility);
				}
				super.setVisibility(visibility);
			}
		}
	}

	@Override
	public int getVisibility() {
		if (!this.hasAd()) {
			if (goneIfFail) {
				return View.GONE;
			} else {
				return super.getVisibility();
			}
		}
		return super.getVisibility();
	}

	/**
	 * Becomes true once the first container is placed and stays true after that, because currentAd
	 * is only ever replaced, never cleared.
	 */
	public boolean hasAd() {
		if (currentAd != null) {
			return true;
		}
		return false;
	}

	private String appKey;
	private String secretKey;
	private int refreshInterval;
	/**
	 * Null whenever no refresh is scheduled.
	 */
	private Timer refreshTimer;
	private boolean loading;
	private AdContainer currentAd;
	/**
	 * True from the start of an animated swap until its end handler runs; initOffers and
	 * playTransition return early while it is set.
	 */
	private boolean transitioning;
	/**
	 * 0 picks a random transition, 3 to 6 slide, 7 crossfades, and 1, 2 and any other value flip.
	 */
	private int transitionType;
	private boolean hidePoints;
	private boolean hideDownIcon;
	/**
	 * Written on the selection thread and read on the UI thread in placeAdView.
	 */
	public Offer2 selectedOffer;

	/**
	 * Fades in the whole banner over 350 ms; there is no old ad to remove.
	 */
	private void fadeInAd(AdContainer newAdContainer) {
		currentAd = newAdContainer;

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(350);
		alphaAnimation.startNow();
		alphaAnimation.setFillAfter(true);
		alphaAnimation.setInterpolator(new AccelerateInterpolator());
		this.startAnimation(alphaAnimation);
	}

	private void playTransition(final AdContainer newAdContainer) {
		if (transitioning) {
			return;
		}
		transitioning = true;
		int transitionToUse = transitionType;
		// 0 picks a random transition
		if (transitionToUse == 0) {
			// Seconds since boot, taken modulo 7, plus 1, gives a value from 1 to 7; an uptime of
			// 123,456 ms gives 123 s, 123 % 7 = 4, and 4 + 1 = 5, which is a slide.
			transitionToUse = Math.abs((int) (SystemClock.uptimeMillis() / 1000)) % 7 + 1;
		}

		switch (transitionToUse) {
		case 7:
			crossfadeAd(newAdContainer);
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			slideAd(newAdContainer, transitionToUse);
			break;
		default:
			// Besides 1 and 2, this also catches any value outside 0 to 7.
			flipAd(newAdContainer, transitionToUse);
			break;
		}
	}

	/**
	 * Both animations run together for 700 ms, and the swap happens when the fade-in ends.
	 */
	private void crossfadeAd(final AdContainer newAdContainer) {
		int duration = 700;

		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(duration);
		fadeOut.setFillAfter(true);
		fadeOut.setInterpolator(new AccelerateInterpolator());

		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(duration);
		fadeIn.setFillAfter(true);
		fadeIn.setInterpolator(new AccelerateInterpolator());
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// currentAd still refers to the old container here, since it is only replaced in this
			// handler.
			public void onAnimationEnd(Animation animation) {
				currentAd.clearAnimation();
				OfferBanner.this.removeView(currentAd);
				if (currentAd.getAd() != null) {
					currentAd.getAd().recycleIcon();
				}
				currentAd = newAdContainer;
				transitioning = false;
			}
		});

		currentAd.startAnimation(fadeOut);
		newAdContainer.startAnimation(fadeIn);
	}

	/**
	 * Offsets are fractions of each view's own size. In 3 the old ad leaves to the right while the
	 * new one enters from the left, and 4 does the reverse. In 5 the old ad leaves downward while
	 * the new one enters from above, and 6 does the reverse.
	 */
	private void slideAd(final AdContainer newAdContainer, int direction) {
		int duration = 700;
		TranslateAnimation slideOut = null;
		TranslateAnimation slideIn = null;

		switch (direction) {
		case 3:
			slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

			slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					-1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			break;
		case 4:
			slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

			slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			break;
		case 5:
			slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

			slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			break;
		case 6:
			slideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
					0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);

			slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
			break;
		}
		// Callers must pass 3 to 6, because any other value leaves both animations null;
		// playTransition passes only these values.
		slideOut.setDuration(duration);
		slideOut.setFillAfter(true);
		slideOut.setInterpolator(new DecelerateInterpolator());

		slideIn.setDuration(duration);
		slideIn.setFillAfter(true);
		slideIn.setInterpolator(new DecelerateInterpolator());
		slideIn.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				currentAd.clearAnimation();
				OfferBanner.this.removeView(currentAd);
				if (currentAd.getAd() != null) {
					currentAd.getAd().recycleIcon();
				}
				currentAd = newAdContainer;
				transitioning = false;
			}
		});

		currentAd.startAnimation(slideOut);
		newAdContainer.startAnimation(slideIn);
	}

	/**
	 * The first half of the flip: the whole banner turns from 0 to -90 degrees while the new
	 * container is hidden. FlipInTask then runs the second half.
	 */
	private void flipAd(final AdContainer newAdContainer, final int direction) {
		int duration = 700;

		newAdContainer.setVisibility(View.GONE);

		float centerX = this.getWidth() / 2.0f;
		float centerY = this.getHeight() / 2.0f;
		// The depth is 40% of the height for direction 2 and of the width otherwise; a width of
		// 320 px gives -128.
		float depthZ = -0.4f
				* ((direction == 2) ? getHeight()
						: getWidth());
		FlipAnimation flipAnimation = new FlipAnimation(0.0f, -90.0f, centerX,
				centerY, depthZ, true,
				direction != 2);
		flipAnimation.setDuration(duration);
		flipAnimation.setFillAfter(true);
		flipAnimation.setInterpolator(new AccelerateInterpolator());
		flipAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// Posting runs the second half on a later pass of the UI loop instead of inside
				// this callback.
				post(new FlipInTask(newAdContainer, direction));
			}

			public void onAnimationRepeat(Animation animation) {
			}
		});

		this.startAnimation(flipAnimation);
	}

	/**
	 * The second half of the flip: it shows the new container and turns the banner from 90 back to
	 * 0 degrees, then removes the old container.
	 */
	private final class FlipInTask implements Runnable {
		private AdContainer container;
		private int direction;

		public FlipInTask(AdContainer newAdContainer, int direction) {
			container = newAdContainer;
			this.direction = direction;
		}

		public void run() {
			// The old ad is hidden so that only the new one is seen during the second half; it is
			// removed when the animation ends.
			currentAd.setVisibility(View.GONE);
			container.setVisibility(View.VISIBLE);

			int duration = 700;
			float centerX = OfferBanner.this.getWidth() / 2.0f;
			float centerY = OfferBanner.this.getHeight() / 2.0f;
			float depthZ = -0.4f
					* ((direction == 2) ? OfferBanner.this
							.getHeight()
							: OfferBanner.this.getWidth());
			FlipAnimation flipAnimation = new FlipAnimation(90.0f, 0.0f,
					centerX, centerY, depthZ, false,
					direction != 2);
			flipAnimation.setDuration(duration);
			flipAnimation.setFillAfter(true);
			flipAnimation.setInterpolator(new DecelerateInterpolator());
			flipAnimation
					.setAnimationListener(new Animation.AnimationListener() {

						public void onAnimationStart(Animation animation) {
						}

						public void onAnimationEnd(Animation animation) {
							currentAd.clearAnimation();
							OfferBanner.this.removeView(currentAd);
							if (currentAd.getAd() != null) {
								currentAd.getAd().recycleIcon();
							}
							currentAd = container;
							transitioning = false;
						}

						public void onAnimationRepeat(Animation animation) {
						}
					});

			OfferBanner.this.startAnimation(flipAnimation);
		}
	}

	/**
	 * Takes effect at the next playTransition; the XML attribute "transition" sets the same field.
	 */
	public void setTransitionType(int transitionType) {
		this.transitionType = transitionType;
	}

	public int getTransitionType() {
		return transitionType;
	}

	public boolean isHidePoints() {
		return hidePoints;
	}

	public void setHidePoints(boolean hidePoints) {
		this.hidePoints = hidePoints;
	}

	public boolean isHideDownIcon() {
		return hideDownIcon;
	}

	public void setHideDownIcon(boolean hideDownIcon) {
		this.hideDownIcon = hideDownIcon;
	}

}
