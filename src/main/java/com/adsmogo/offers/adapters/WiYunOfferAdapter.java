/*
 * Connects the WiYun offer wall SDK to the Mogo offer framework. The constructor reads the app and
 * secret keys from the offer's JSON key string, initialises the SDK and registers a callback
 * client. showOffer and getPoints forward to the SDK. The client's callbacks keep a static local
 * coin total, reconcile it with the server total and report it through MogoOffer.pointChange.
 * clear removes the registration so a later adapter can initialise again.
 */
package com.adsmogo.offers.adapters;

import android.content.Context;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.obj.Offer;
import com.adsmogo.offers.util.MogoOffersUtil;
import com.wiyun.offer.WiOffer;
import com.wiyun.offer.WiOfferClient;

import net.cavas.show.util.L;

import org.json.JSONObject;

public class WiYunOfferAdapter extends MogoOfferAdapter {

	private String appKey;
	private String secretKey;
	/**
	 * Shared by all instances and changed only by the client callbacks; clear() does not reset it,
	 * so the total outlives re-initialisation.
	 */
	private static int points = 0;
	private static boolean isInit = false;

	private static AdsMogoWiOfferClient adsMogoWiOfferClient;

	public WiYunOfferAdapter(Context context, Offer offer) {
		super(context, offer);
		L.i(MogoOffersUtil.ADSMOGO, "微云积分墙 loaded");
		// Both keys come from one JSON object, e.g. {"AppKey":"a","SecretKey":"b"}, and a bad key
		// string leaves them empty.
		appKey = getIdOrKey(offer.key, "AppKey");
		secretKey = getIdOrKey(offer.key, "SecretKey");
		try {
			// The static flag makes init and client registration happen once per process, so later
			// instances share the one client. clear() unregisters it and resets the flag, and a
			// thrown exception leaves it false so the next construction retries.
			if (!isInit) {
				WiOffer.init(context, appKey, secretKey);
				adsMogoWiOfferClient = new AdsMogoWiOfferClient();
				WiOffer.addWiOfferClient(adsMogoWiOfferClient);
				isInit = true;
			}
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "微云积分墙 初始化失败：" + e.getMessage());
		}
	}

	@Deprecated
	public void handle(Context context) {
	}

	/**
	 * The return value is always 0. The real total reaches callers through wyCoinsGot, which hands
	 * it to MogoOffer.pointChange.
	 */
	public long getPoints(Context context, int type) {
		L.i(MogoOffersUtil.ADSMOGO, "微云积分墙 获取积分");
		try {
			WiOffer.getCoins();
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "微云积分墙获取积分失败：" + e.getMessage());
		}
		return 0;
	}

	@Deprecated
	public void spendPoints(Context context, int num) {
	}

	@Deprecated
	public void addPoints(Context context, int num) {
	}

	public void showOffer(Context context) {
		L.i(MogoOffersUtil.ADSMOGO, "微云积分墙 展示积分墙");
		try {
			WiOffer.showOffers();
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO, "微云积分墙展示失败：" + e.getMessage());
		}
	}

	/**
	 * Any parse failure or missing field is logged and yields an empty string rather than an
	 * exception.
	 */
	public String getIdOrKey(String key, String name) {

		String value = "";
		JSONObject obj;
		try {
			obj = new JSONObject(key);
			value = obj.getString(name);
		} catch (Exception e) {
			L.e(MogoOffersUtil.ADSMOGO,
					"请检查您点微云积分墙ID填写是否正确; " + e.getMessage());
		}

		return value;
	}

	/**
	 * As a non-static inner class it captures the adapter that created it, so pointChange always
	 * reports that adapter's context and offer type.
	 */
	private class AdsMogoWiOfferClient extends WiOfferClient {

		@Override
		public void wyAddCoinsFailed(String errMsg) {
			super.wyAddCoinsFailed(errMsg);
		}

		@Override
		public void wyCoinsAdded(int addedCoins) {
			L.i(MogoOffersUtil.ADSMOGO, "微云积分墙      增加积分   " + addedCoins);
			super.wyCoinsAdded(addedCoins);
		}

		@Override
		public void wyCoinsGot(int totalCoins) {
			L.i(MogoOffersUtil.ADSMOGO, "微云积分墙      获取积分   " + totalCoins);
			// A larger server total is adopted, otherwise the server gets the gap back, e.g. local 50
			// and server 30 call addCoins(20), and equal totals call addCoins(0). Spent coins lower
			// the local total in wyCoinsUsed.
			if (points < totalCoins) {
				points = totalCoins;
			} else {
				WiOffer.addCoins(points - totalCoins);
			}
			MogoOffer.pointChange(WiYunOfferAdapter.this.context, WiYunOfferAdapter.this,
					WiYunOfferAdapter.this.offer.type, points);
			super.wyCoinsGot(totalCoins);
		}

		@Override
		public void wyCoinsUsed(int usedCoins) {
			// There is no floor, so the local total can go negative.
			points -= usedCoins;
			super.wyCoinsUsed(usedCoins);
		}

		@Override
		public void wyGetCoinsFailed(String errMsg) {
			L.e(MogoOffersUtil.ADSMOGO, "微云积分墙     获取积分失败   " + errMsg);
			super.wyGetCoinsFailed(errMsg);
		}

		@Override
		public void wyOfferCompleted(String offerId, String offerName, int points) {
			L.i(MogoOffersUtil.ADSMOGO, "微云积分墙   奖励积分   " + points);
			// The parameter shadows the static field, hence the qualified name.
			WiYunOfferAdapter.points += points;
			super.wyOfferCompleted(offerId, offerName, points);
		}

		@Override
		public void wyUseCoinsFailed(String errMsg) {
			super.wyUseCoinsFailed(errMsg);
		}
	}

	/**
	 * The next constructor call will init the SDK and register a new client.
	 */
	public void clear() {
		WiOffer.clearExtraInfos();
		WiOffer.removeWiOfferClient(adsMogoWiOfferClient);
		isInit = false;
		L.i(MogoOffersUtil.ADSMOGO, "释放微云积分墙");
	}
}
