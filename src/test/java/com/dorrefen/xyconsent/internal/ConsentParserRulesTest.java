/*
 * Robolectric tests that write consent data into the default shared preferences under the IAB TCF
 * and GPP keys, then query the parsers and the policy detector. The helpers build real TC and GPP
 * strings with the encoder library and clear the preferences before each store. As a result, each
 * assertion sees only the keys written just before it. The tests pin the GDPR purpose rules, the
 * US opt-out rules, the rejection of malformed input and the choice of policy from the keys
 * present.
 */
package com.dorrefen.xyconsent.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.test.core.app.ApplicationProvider;

import com.dorrefen.xyconsent.XyConsentPolicy;
import com.iab.gpp.encoder.GppModel;
import com.iab.gpp.encoder.field.TcfEuV2Field;
import com.iab.gpp.encoder.field.UsNatField;
import com.iab.gpp.encoder.field.UsNeField;
import com.iab.gpp.encoder.section.TcfEuV2;
import com.iab.gpp.encoder.section.UsNat;
import com.iab.gpp.encoder.section.UsNe;
import com.iab.gpp.encoder.segment.UsNeCoreSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The consent parsers' rules, fed with strings built as a consent platform stores them. */
@RunWith(RobolectricTestRunner.class)
public class ConsentParserRulesTest {
    /**
     * Purposes that must each be granted for personalized ads, as the first test shows one by one.
     */
    private static final List<Integer> AD_PURPOSES = Arrays.asList(1, 2, 3, 4, 7, 9, 10);

    private final Context context = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Encodes a service-specific TC string with these purpose consents and publisher legitimate
     * interests, and stores it with its purpose bit strings (purpose n at index n - 1).
     */
    private void storeTcf(List<Integer> consents, List<Integer> legitimateInterests) {
        GppModel model = new GppModel();
        model.setFieldValue(TcfEuV2.NAME, TcfEuV2Field.IS_SERVICE_SPECIFIC, true);
        model.setFieldValue(TcfEuV2.NAME, TcfEuV2Field.PURPOSE_CONSENTS, purposeList(consents));
        model.setFieldValue(TcfEuV2.NAME, TcfEuV2Field.PUBLISHER_LEGITIMATE_INTERESTS, purposeList(legitimateInterests));
        // Only the TCF section is encoded, so the stored string carries no GPP header.
        String tcString = model.encodeSection(TcfEuV2.NAME);
        // The string is decoded again so the stored bit strings match exactly what the encoder
        // wrote.
        TcfEuV2 decoded = new TcfEuV2(tcString);
        // Clearing first removes GPP keys or bit strings left over from an earlier step.
        prefs.edit().clear()
                .putString("IABTCF_TCString", tcString)
                .putString("IABTCF_PurposeConsents", bits(decoded.getPurposeConsents()))
                .putString("IABTCF_PublisherLegitimateInterests", bits(decoded.getPublisherLegitimateInterests()))
                .commit();
    }

    private static List<Boolean> purposeList(List<Integer> purposes) {
        List<Boolean> list = new ArrayList<>();
        // 24 flags, with purpose 1 at index 0; for example, [1, 3] gives true, false, true, then
        // 21 false.
        for (int purpose = 1; purpose <= 24; purpose++) list.add(purposes.contains(purpose));
        return list;
    }

    private static String bits(List<Boolean> flags) {
        StringBuilder bits = new StringBuilder();
        for (Boolean flag : flags) bits.append(flag ? '1' : '0');
        return bits.toString();
    }

    private void storeGpp(GppModel model) {
        // Only the GPP string is stored; no section id key is written here.
        prefs.edit().clear().putString("IABGPP_HDR_GppString", model.encode()).commit();
    }

    private static GppModel usNat(int saleOptOut, int sharingOptOut, int targetedAdvertisingOptOut) {
        GppModel model = new GppModel();
        // The notices are always set to 1, so only the three opt-out values vary between cases.
        model.setFieldValue(UsNat.NAME, UsNatField.SALE_OPT_OUT_NOTICE, 1);
        model.setFieldValue(UsNat.NAME, UsNatField.SHARING_OPT_OUT_NOTICE, 1);
        model.setFieldValue(UsNat.NAME, UsNatField.TARGETED_ADVERTISING_OPT_OUT_NOTICE, 1);
        model.setFieldValue(UsNat.NAME, UsNatField.SALE_OPT_OUT, saleOptOut);
        model.setFieldValue(UsNat.NAME, UsNatField.SHARING_OPT_OUT, sharingOptOut);
        model.setFieldValue(UsNat.NAME, UsNatField.TARGETED_ADVERTISING_OPT_OUT, targetedAdvertisingOptOut);
        return model;
    }

    @Test
    public void gdprNeedsEachAdPurposeByConsentOrPublisherInterest() {
        // Consent to all ten purposes is allowed, and exactly the ad purposes is still allowed, so
        // purposes 5, 6 and 8 are not required.
        storeTcf(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), new ArrayList<>());
        assertTrue(XyGdprConsentParser.INSTANCE.isPersonalizedAllowed(context));
        storeTcf(AD_PURPOSES, new ArrayList<>());
        assertTrue(XyGdprConsentParser.INSTANCE.isPersonalizedAllowed(context));

        // Dropping any single ad purpose denies, and granting that purpose only as publisher
        // legitimate interest allows again.
        for (Integer missing : AD_PURPOSES) {
            List<Integer> consents = new ArrayList<>(AD_PURPOSES);
            consents.remove(missing);
            storeTcf(consents, new ArrayList<>());
            assertFalse("purpose " + missing, XyGdprConsentParser.INSTANCE.isPersonalizedAllowed(context));
            storeTcf(consents, Arrays.asList(missing));
            assertTrue("purpose " + missing + " by interest", XyGdprConsentParser.INSTANCE.isPersonalizedAllowed(context));
        }
    }

    @Test
    public void gdprDeniesWhatItCannotMerge() {
        // With no stored keys at all, the parser denies.
        prefs.edit().clear().commit();
        assertFalse(XyGdprConsentParser.INSTANCE.isPersonalizedAllowed(context));
        // Ten purposes or fewer are padded, so a missing interest string still merges.
        prefs.edit().putString("IABTCF_PurposeConsents", "1111111111").commit();
        // Ten consent bits without an interest string are allowed.
        assertTrue(XyGdprConsentParser.INSTANCE.isPersonalizedAllowed(context));
        prefs.edit().putString("IABTCF_PurposeConsents", "11111111111").commit();
        // Eleven bits without an interest string are denied.
        assertFalse(XyGdprConsentParser.INSTANCE.isPersonalizedAllowed(context));
        prefs.edit().putString("IABTCF_PublisherLegitimateInterests", "0000000000x").commit();
        // A non-binary character in the interest string denies.
        assertFalse(XyGdprConsentParser.INSTANCE.isPersonalizedAllowed(context));

        // Per-character OR: 0101 and 0011 give 0111. Strings of different lengths, or any
        // character other than 0 and 1, give null.
        assertEquals("0111", XyBinaryStringUtils.INSTANCE.or("0101", "0011"));
        assertNull(XyBinaryStringUtils.INSTANCE.or("01", "011"));
        assertNull(XyBinaryStringUtils.INSTANCE.or("0121", "0011"));
    }

    @Test
    public void usPersonalizedUnlessOptedOutOfSaleSharingOrTargeting() {
        // Values 2 and 0 both allow; a 1 in any of the three fields denies.
        storeGpp(usNat(2, 2, 2));
        assertTrue(XyUsPrivacyConsentParser.INSTANCE.isPersonalizedAllowed(context));
        storeGpp(usNat(0, 0, 0));
        assertTrue(XyUsPrivacyConsentParser.INSTANCE.isPersonalizedAllowed(context));
        storeGpp(usNat(1, 2, 2));
        assertFalse(XyUsPrivacyConsentParser.INSTANCE.isPersonalizedAllowed(context));
        storeGpp(usNat(2, 1, 2));
        assertFalse(XyUsPrivacyConsentParser.INSTANCE.isPersonalizedAllowed(context));
        storeGpp(usNat(2, 2, 1));
        assertFalse(XyUsPrivacyConsentParser.INSTANCE.isPersonalizedAllowed(context));
    }

    @Test
    public void usDeniesWithoutANationalSectionOrOnBrokenStrings() {
        prefs.edit().clear().commit();
        assertFalse(XyUsPrivacyConsentParser.INSTANCE.isPersonalizedAllowed(context));

        // A state-only string (Nebraska, through the project's own core segment) has no opt-out
        // fields the parser reads.
        assertFalse(UsNeCoreSegment.class.getResource("UsNeCoreSegment.class").toString().contains("iabgpp-encoder"));
        GppModel nebraska = new GppModel();
        nebraska.setFieldValue(UsNe.NAME, UsNeField.SALE_OPT_OUT_NOTICE, 1);
        nebraska.setFieldValue(UsNe.NAME, UsNeField.SALE_OPT_OUT, 2);
        storeGpp(nebraska);
        // The sale opt-out of 2 survives the round trip, so the denial below comes from the
        // missing national section, not from a lost value.
        assertEquals(Integer.valueOf(2), new GppModel(prefs.getString("IABGPP_HDR_GppString", null)).getUsNeSection().getSaleOptOut());
        assertFalse(XyUsPrivacyConsentParser.INSTANCE.isPersonalizedAllowed(context));

        String national = usNat(2, 2, 2).encode();
        // Cuts the national string two characters after its first '~', leaving a broken section.
        prefs.edit().putString("IABGPP_HDR_GppString", national.substring(0, national.indexOf('~') + 3)).commit();
        assertFalse(XyUsPrivacyConsentParser.INSTANCE.isPersonalizedAllowed(context));
        prefs.edit().putString("IABGPP_HDR_GppString", "not a gpp string").commit();
        assertFalse(XyUsPrivacyConsentParser.INSTANCE.isPersonalizedAllowed(context));
    }

    @Test
    public void policyFollowsWhichFrameworksStoredData() {
        // A blank TC string and an empty section id count as no data, which gives NO_POLICY.
        prefs.edit().clear().putString("IABTCF_TCString", " ").putString("IABGPP_GppSID", "").commit();
        assertEquals(XyConsentPolicy.NO_POLICY, XyConsentPolicyDetector.INSTANCE.detect(context));
        prefs.edit().clear().putString("IABTCF_PurposeConsents", "1").commit();
        assertEquals(XyConsentPolicy.GDPR, XyConsentPolicyDetector.INSTANCE.detect(context));
        // A section id alone selects US.
        prefs.edit().clear().putString("IABGPP_GppSID", "7").commit();
        assertEquals(XyConsentPolicy.US, XyConsentPolicyDetector.INSTANCE.detect(context));
        // A full TCF store selects GDPR.
        storeTcf(AD_PURPOSES, new ArrayList<>());
        assertEquals(XyConsentPolicy.GDPR, XyConsentPolicyDetector.INSTANCE.detect(context));
        // A GPP string with a national section, added on top of the TCF data, makes both present,
        // which gives FALLBACK.
        prefs.edit().putString("IABGPP_HDR_GppString", usNat(2, 2, 2).encode()).commit();
        assertEquals(XyConsentPolicy.FALLBACK, XyConsentPolicyDetector.INSTANCE.detect(context));
    }
}
