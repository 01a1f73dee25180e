/*
 * Runs once on a daemon thread to reconcile stored offers with what is installed on the device. It
 * loads offers that are pending, have status 1, or have status 5 with objective 0. For each one it
 * decides whether the download has become an install or a launch, records the new status and
 * reports that step. WiOffer.putOffer gates every update and report, so an offer it refuses is
 * neither updated nor reported. After the loop, WiOffer.processPendingOffers is called.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.pm.PackageManager;

import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.model.Offer2;

import java.util.ArrayList;
import java.util.List;

public class OfferSync extends Thread {

    public static void startSync() {
        OfferSync sync = new OfferSync();
        sync.setDaemon(true);
        sync.start();
    }

    private List<Offer2> pending = new ArrayList<Offer2>();

    public void run() {
        PackageManager pm = null;
        Context context = WiOffer.getContext();
        if(context != null)
            pm = context.getPackageManager();
        // The formatted clause reads: pending=1 OR status=1 OR (status=5 AND obj=0).
        String where = String.format("%s=1 OR %s=%d OR (%s=%d AND %s=%d)",
                "pending", "status", 1,
                "status", 5, "obj", 0);
        OfferDatabase.loadOffers(pending, where);
        for(Offer2 offer: pending) {
            if(offer.getStatus() == 1) {
                // Status 1 with objective above 1: an installed package moves straight to status 3
                // and is reported as a launch; otherwise the offer moves to status 2 and is
                // reported as an install.
                if(offer.getObjective() > 1) {
                    if(isInstalled(pm, offer.getPackageName())) {
                        if(WiOffer.putOffer(offer)) {
                            OfferDatabase.updateOfferStatusPending(offer.getId(), 3);
                            OfferHttpClient.reportOfferCheck(offer.getId(), "launch");
                        }
                    }
                    else {
                        if(WiOffer.putOffer(offer)) {
                            OfferDatabase.updateOfferStatusPending(offer.getId(), 2);
                            OfferHttpClient.reportOfferCheck(offer.getId(), "install");
                        }
                    }
                }
                else if(offer.getObjective() == 1) {
                    // Objective 1: an installed package moves to status 2. A package that is not
                    // installed is only reported again as a download while still pending, with no
                    // status change.
                    if(isInstalled(pm, offer.getPackageName())) {
                        if(WiOffer.putOffer(offer)) {
                            OfferDatabase.updateOfferStatusPending(offer.getId(), 2);
                            OfferHttpClient.reportOfferCheck(offer.getId(), "install");
                        }
                    }
                    else if(offer.isPending() && WiOffer.putOffer(offer)) {
                        OfferHttpClient.reportOfferCheck(offer.getId(), "download");
                    }
                }
                else if(offer.isPending() && WiOffer.putOffer(offer)) {
                    OfferHttpClient.reportOfferCheck(offer.getId(), "download");
                }
            }
            else if(offer.isPending()) {
                switch(offer.getStatus()) {
                case 2:
                    if(WiOffer.putOffer(offer)) {
                        OfferHttpClient.reportOfferCheck(offer.getId(), "install");
                    }
                    break;
                case 3:
                    if(WiOffer.putOffer(offer)) {
                        OfferHttpClient.reportOfferCheck(offer.getId(), "launch");
                    }
                    break;
                }
            }
        }
        WiOffer.processPendingOffers();
    }

    /**
     * getPackageGids throws NameNotFoundException for an unknown package, which maps to false. A
     * null PackageManager (no context) also gives false, so every offer is then treated as not
     * installed.
     */
    private boolean isInstalled(PackageManager pm, String pkgName) {
        try {
            if(pm == null)
                return false;
            if(pm.getPackageGids(pkgName) != null) {
                return true;
            }
        }
        catch(PackageManager.NameNotFoundException e) {
        }
        return false;
    }
}
