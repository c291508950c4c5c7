/*
 * Runs a consent flow for one screen and reports the outcome to the Flutter side. initCmp reads
 * account, property and privacy-manager ids from the launching Intent, builds an SpConfig that
 * always registers both a GDPR and a USNAT campaign, and creates the consent library with a
 * LocalClient as its callback receiver. onResume either loads the consent message or, in
 * settings-only mode, opens the privacy manager for the campaign named by the banner type extra.
 * LocalClient turns library events into shown or removed views, a Flutter call carrying the
 * consent type and string, and finishing the activity. onDestroy disposes the library.
 */
package com.sollario.feedapp.cmpConsentBanner;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.sollario.feedapp.R;
import com.sourcepoint.cmplibrary.NativeMessageController;
import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure;
import com.sourcepoint.cmplibrary.creation.FactoryKt;
import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder;
import com.sourcepoint.cmplibrary.data.network.model.optimized.USNatConsentData;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.PMTab;
import com.sourcepoint.cmplibrary.model.exposed.ActionType;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SpCampaign;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class CMPConsentActivity extends AppCompatActivity {

    /**
     * Intent extra keys read by initCmp. Account and property ids arrive as strings and are parsed
     * to int. CONSENT_BANNER_TYPE is also the method name used when sending the result to Flutter.
     */
    public static final String PROPERTY_ID = "propertyId";
    public static final String ACCOUNT_ID = "accountId";
    public static final String PM_ID = "pmId";
    public static final String PROPERTY_NAME = "propertyName";
    public static final String CONSENT_BANNER_TYPE = "consentBannerType";
    public static final String GDPR_PM_ID = "gdprGroupPMId";
    public static final String USNAT_PM_ID = "usnatGroupPMId";
    public static final String FLAG_LOAD_SETTINGS = "loadSettings";

    private static final String TAG = "CMPConsentActivity";

    protected int accountId = 0;
    protected int propertyId = 0;
    protected String propertyName = "";
    protected String pmId = "";
    protected String gdprPmId = "";
    protected String usnatPmId = "";
    /**
     * Holds the banner type from the Intent until onConsentReady overwrites it with the regulation
     * that applies. It starts empty, so equalsIgnoreCase in onResume never sees null.
     */
    protected String consentType = "";
    protected String consentString = "";
    /**
     * Stays null until initCmp builds the library. onResume and onDestroy check for null; the
     * LocalClient callbacks do not, since only the library itself invokes them.
     */
    protected SpConsentLib spConsentLib = null;
    protected boolean loadSettingsOnly = false;

    /**
     * Callback receiver handed to makeConsentLib. Every handler catches its own failures, so a
     * library event never crashes the activity.
     */
    class LocalClient implements SpClient {

        @Override
        public void onUIFinished(@NonNull View view) {
            // Removes the view the library earlier passed to onUIReady, undoing showView.
            try {
                spConsentLib.removeView(view);//Remove your view
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSpFinished(@NonNull SPConsents spConsents) {

        }

        @Override
        public void onError(@NonNull Throwable throwable) {
            throwable.printStackTrace();
            // Any library error ends the activity without sending anything to Flutter.
            finishConsent();
        }

        @Override
        public void onConsentReady(@NonNull SPConsents spConsents) {
            try {
                // USNAT is checked before GDPR, so if both report that they apply, USNAT wins.
                // Only the first USNAT consent string is sent; an empty list leaves consentString
                // at its current value, initially the empty string.
                if (spConsents.getUsNat().getConsent().getApplies()) {
                    consentType = ConsentBannerType.USNAT.toString();
                    List<USNatConsentData.ConsentString> consentStrings = spConsents.getUsNat().getConsent().getConsentStrings();
                    if (consentStrings.size() != 0)
                        consentString = consentStrings.get(0).getConsentString();
                } else if (spConsents.getGdpr().getConsent().getApplies()) {
                    consentType = ConsentBannerType.GDPR.toString();
                    consentString = spConsents.getGdpr().getConsent().getEuconsent();
                } else {
                    // Neither regulation applies: the type is "ROW" and the string is the literal
                    // "NONE".
                    consentType = ConsentBannerType.ROW.toString();
                    consentString = "NONE";
                }
                // Enum toString yields the constant name, so Flutter receives e.g. consentType
                // "GDPR" with the euconsent string.
                HashMap<String, String> map = new HashMap<>();
                map.put("consentType", consentType);
                map.put("consentString", consentString);
                CMPConsentPlugin.invokeFlutterMethod(CONSENT_BANNER_TYPE, map);
                // Reached only if nothing above throws; an exception is printed and the activity
                // stays open.
                finishConsent();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessageReady(@NonNull JSONObject message) {
        }

        @Override
        public void onUIReady(@NonNull View view) {
            try {
                spConsentLib.showView(view);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public ConsentAction onAction(@NonNull View view, @NonNull ConsentAction consentAction) {
            try {
                Log.w(TAG, "ConsentAction: " + consentAction.getActionType());
                ActionType action = consentAction.getActionType();
                switch (action) {
                    case ACCEPT_ALL:
                        Log.w(TAG, "User has given consent");
                        break;
                    // In settings-only mode, dismissing the privacy manager is the exit. Otherwise
                    // the activity waits for onConsentReady or onError to finish it.
                    case PM_DISMISS:
                        if (loadSettingsOnly) {
                            finishConsent();
                        }
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // The action is returned unchanged, so the library carries it out as the user chose.
            return consentAction;
        }

        @Override
        public void onNoIntentActivitiesFound(@NonNull String s) {
        }

        @Override
        public void onNativeMessageReady(@NonNull MessageStructure structure, @NonNull NativeMessageController controller) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any failure in layout or setup is only printed. spConsentLib then stays null and
            // onResume loads nothing.
            setContentView(R.layout.activity_cmp_consent);
            initCmp();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void initCmp() {
        try {
            if (getIntent() != null) {
                // Every extra is read as a String. A non-numeric account or property id makes
                // Integer.parseInt throw, which the catch below prints, leaving spConsentLib null
                // and the activity open.
                String accountId = getIntent().getStringExtra(ACCOUNT_ID);
                String propertyId = getIntent().getStringExtra(PROPERTY_ID);
                pmId = getIntent().getStringExtra(PM_ID);
                String propertyName = getIntent().getStringExtra(PROPERTY_NAME);
                String gdprPmId = getIntent().getStringExtra(GDPR_PM_ID);
                String usnatPmId = getIntent().getStringExtra(USNAT_PM_ID);
                String consentBannerType = getIntent().getStringExtra(CONSENT_BANNER_TYPE);
                // Defaults to false when the extra is absent, which selects the full consent
                // message in onResume.
                loadSettingsOnly = getIntent().getBooleanExtra(FLAG_LOAD_SETTINGS, false);
                if (!TextUtils.isEmpty(consentBannerType)) {
                    consentType = consentBannerType;
                }
                SpConfig config;
                // All three of account id, property id and property name must be present,
                // otherwise the activity finishes at once. An empty string passes this null check.
                if (accountId != null && propertyId != null && propertyName != null) {
                    this.accountId = Integer.parseInt(accountId);
                    this.propertyId = Integer.parseInt(propertyId);
                    this.propertyName = propertyName;
                    // The four branches decide which campaigns carry a group privacy-manager id:
                    // both, GDPR only, USNAT only, or neither. Either way both campaign types are
                    // registered, those without an id by type alone. Example: gdprPmId "123" with
                    // an empty usnatPmId takes the second branch, giving a GDPR campaign with
                    // "123" and a plain USNAT campaign.
                    if (!TextUtils.isEmpty(gdprPmId) && !TextUtils.isEmpty(usnatPmId)) {
                        this.gdprPmId = gdprPmId;
                        this.usnatPmId = usnatPmId;
                        config = new SpConfigDataBuilder()
                                .addAccountId(Integer.parseInt(accountId))
                                .addPropertyId(this.propertyId)
                                .addPropertyName(propertyName)
                                .addCampaign(new SpCampaign(CampaignType.GDPR, gdprPmId))
                                .addCampaign(new SpCampaign(CampaignType.USNAT, usnatPmId))
                                .build();
                    } else if (!TextUtils.isEmpty(gdprPmId)) {
                        this.gdprPmId = gdprPmId;
                        config = new SpConfigDataBuilder()
                                .addAccountId(Integer.parseInt(accountId))
                                .addPropertyId(this.propertyId)
                                .addPropertyName(propertyName)
                                .addCampaign(new SpCampaign(CampaignType.GDPR, gdprPmId))
                                .addCampaign(CampaignType.USNAT)
                                .build();
                    } else if (!TextUtils.isEmpty(usnatPmId)) {
                        this.usnatPmId = usnatPmId;
                        config = new SpConfigDataBuilder()
                                .addAccountId(Integer.parseInt(accountId))
                                .addPropertyId(this.propertyId)
                                .addPropertyName(propertyName)
                                .addCampaign(CampaignType.GDPR)
                                .addCampaign(new SpCampaign(CampaignType.USNAT, usnatPmId))
                                .build();
                    } else {
                        config = new SpConfigDataBuilder()
                                .addAccountId(Integer.parseInt(accountId))
                                .addPropertyId(this.propertyId)
                                .addPropertyName(propertyName)
                                .addCampaign(CampaignType.USNAT)
                                .addCampaign(CampaignType.GDPR)
                                .build();
                    }
                    // The activity is passed in, and the library reports back through the new
                    // LocalClient.
                    spConsentLib = FactoryKt.makeConsentLib(config, this, new LocalClient());
                } else {
                    finishConsent();
                }
            } else {
                finishConsent();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every resume, not just the first, so the message or privacy manager is
            // requested again each time the activity returns to the foreground.
            if (spConsentLib != null) {
                if (!loadSettingsOnly) {
                    spConsentLib.loadMessage();
                } else {
                    // Opens the privacy manager on the purposes tab with pmId for the campaign
                    // matching consentType, ignoring case, so "gdpr" also matches. Any other
                    // value, including empty, "ROW" or "CCPA", opens nothing.
                    if (consentType.equalsIgnoreCase(ConsentBannerType.USNAT.toString()))
                        spConsentLib.loadPrivacyManager(pmId, PMTab.PURPOSES, CampaignType.USNAT, true);
                    if (consentType.equalsIgnoreCase(ConsentBannerType.GDPR.toString()))
                        spConsentLib.loadPrivacyManager(pmId, PMTab.PURPOSES, CampaignType.GDPR, true);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (spConsentLib != null) {
                // Releases the library once the activity is being destroyed; skipped when initCmp
                // never created it.
                spConsentLib.dispose();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Constant names are the strings exchanged with Flutter and compared against the banner type
     * extra.
     */
    enum ConsentBannerType {
        CCPA,
        GDPR,
        ROW,
        USNAT
    }

    protected void finishConsent() {
        try {
            // The activity result is RESULT_CANCELED with an empty Intent on every path; consent
            // data reaches Flutter only through CMPConsentPlugin.
            setResult(RESULT_CANCELED, new Intent());
            finish();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

}
