package com.wiyun.offer;

/**
 * Callback client of WiOffer
 */
public class WiOfferClient {

  /**
   * The event when offer completed.
   *
   * @param offerId can be used in {@link com.wiyun.offer.WiOffer#notifyOfferCompleted(android.content.Context, String)}
   *
   * @param offerName the offer name
   * @param bonus bonus
   */
  public void wyOfferCompleted(String offerId, String offerName, int bonus) {
  }

  /**
   * Invoked when get coins action completed.
   *
   * @param count the count of coins user now has.
   */
  public void wyCoinsGot(int count) {
  }

  /**
   * Invoked when get coins action failed.
   *
   * @param error error message
   */
  public void wyGetCoinsFailed(String error) {
  }

  /**
   * Invoked when use coins action completed.
   *
   * @param count the negated count of used coins.
   */
  public void wyCoinsUsed(int count) {
  }

  /**
   * Invoked when use coins action failed
   *
   * @param error error message
   */
  public void wyUseCoinsFailed(String error) {
  }

  /**
   * Invoked when add coins action completed.
   *
   * @param count the count of added coins.
   */
  public void wyCoinsAdded(int count) {
  }

  /**
   * Add coins action failed
   *
   * @param error error message
   */
  public void wyAddCoinsFailed(String error) {
  }

}
