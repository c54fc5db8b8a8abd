/*
 * Checks UnityPlugin only through the messages it sends to the game, which UnityPlayer collects in
 * its shared list. setUp clears the plugin's statics and the list and makes a fresh Unity
 * activity; start binds a store and initialises the plugin. last runs the main looper before it
 * reads the newest message, since the helper's work is posted there. Purchases are signed with one
 * key pair kept for the whole run, whose public half start hands to initWithOptions, so sign's
 * output verifies and anything else fails.
 */
package com.velbeza.googleplayplugin;

import static com.velbeza.example.UnityHostExample.idle;
import static com.velbeza.example.UnityHostExample.purchase;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.PlayStoreService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest
{
	static final String CATALOGUE = "gold:inapp:$0.99:EUR,vip:subs:$4.99:EUR";
	/**
	 * Each token equals its SKU, so PaidStore can rebuild the full JSON from a consumed token.
	 */
	static final String GOLD = json("gold"), VIP = json("vip"), GEM = json("gem");
	static final String TO = "GooglePlayPlugInObj.", PURCHASED = TO + "OnPurchaseResult: ";
	static KeyPair keys;

	Activity unity;
	List<String> sent = UnityPlayer.messages;
	UnityPlugin plugin;

	// Test-only paid store: owns the purchases it is given (type, json, signature) and consumes them.
	static class PaidStore extends PlayStoreService
	{
		final String[] owned;

		PaidStore( Activity activity, String... owned )
		{
			super(activity, CATALOGUE);
			this.owned = owned;
		}

		@Override
		public Bundle getPurchases( int apiVersion, String packageName, String type, String continuationToken )
		{
			Bundle bundle = super.getPurchases(apiVersion, packageName, type, continuationToken);
			// owned is a flat run of type, JSON and signature triples; those of the asked type are
			// added to the lists the base class made empty.
			for( int i = 0; i < owned.length; i += 3 )
			{
				if( owned[i].equals(type) )
				{
					bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(owned[i + 1]);
					bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(owned[i + 2]);
				}
			}
			return bundle;
		}

		@Override
		public int consumePurchase( int apiVersion, String packageName, String purchaseToken )
		{
			// Example: token "gold" rebuilds GOLD, which the consume test owns, so the answer is
			// 0; token "gem" rebuilds GEM, which is not owned there, so the answer is 8.
			return Arrays.asList(owned).contains(json(purchaseToken)) ? 0 : 8;
		}
	}

	static String json( String sku )
	{
		return "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + sku + "\",\"purchaseState\":0}";
	}

	static String sign( String json ) throws Exception
	{
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(json.getBytes());
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	@Before
	public void setUp() throws Exception
	{
		// The key pair is static and made only once, so every test's sign matches the key that
		// start passes.
		if( keys == null ) keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		UnityPlugin._Instance = null;
		UnityPlugin.SkuList.clear();
		sent.clear();
		unity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = unity;
		plugin = UnityPlugin.Instance();
	}

	void start( PlayStoreService store, String... skus )
	{
		shadowOf(unity.getApplication()).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		// getEncoded gives the X.509 form that IabHelper's X509EncodedKeySpec reads; NO_WRAP keeps
		// it on one line, which Base64.DEFAULT decoding also accepts.
		plugin.initWithOptions(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), true, skus);
		idle();
	}

	String last()
	{
		idle();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void initWithOptionsReportsThePricesOfKnownSkus()
	{
		start(new PlayStoreService(unity, CATALOGUE), "gold", "vip", "nope");
		// nope is in no catalogue entry, so only gold and vip get prices, each followed by a
		// comma.
		assertEquals(Arrays.asList(TO + "InitResult: true", TO + "OnPriceResult: gold:$0.99,vip:$4.99,"), sent);
		assertEquals("EUR", plugin.GetCurrencyCode());
	}

	@Test
	public void consumeItemReportsEachConsumeAndMalformedJsonSendsNothing()
	{
		start(new PaidStore(unity, "inapp", GOLD, "s1"));
		plugin.ConsumeItem("inapp", "not json", "sig");
		plugin.ConsumeItem("inapp", GEM, "s3");
		assertEquals(PURCHASED + "8#Response#inapp#Data#" + GEM + "#Data#s3", last());
		// Three messages in all: one for GEM and two from start, so "not json" added none.
		assertEquals(3, sent.size());
		plugin.ConsumeItem(new String[] { "inapp", "inapp" }, new String[] { GOLD, GEM }, new String[] { "s1", "s3" });
		// Only GOLD, consumed with 0, appears; GEM's consume answered 8 and is not listed.
		assertEquals(TO + "OnConsumeMultiResult: 0#Response#inapp#Data#" + GOLD + "#Data#s1#:#", last());
	}

	@Test
	public void purchasesUpdatedListsOwnedInAppPurchasesWithAValidSignatureUntilOnDestroy() throws Exception
	{
		start(new PaidStore(unity, "inapp", GOLD, sign(GOLD), "subs", VIP, sign(VIP), "inapp", GEM, "bad"), "gold", "vip", "gem");
		unity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		// GEM fails verify with its "bad" signature and VIP is a subscription, so only GOLD is
		// reported.
		assertEquals(TO + "OnCheckItemResult: inapp#Data#" + GOLD + "#Data#" + sign(GOLD) + "#:#", last());
		plugin.onDestroy();
		unity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		idle();
		// Still three messages, two from start and one check, so the broadcast after onDestroy
		// reached nothing; one service connection was unbound.
		assertEquals(3, sent.size());
		assertEquals(1, shadowOf(unity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void purchaseAndSubscriptionOnTheStandInAreCanceled()
	{
		start(new PlayStoreService(unity, CATALOGUE));
		plugin.PurchaseItem("gold", "payload");
		assertTrue(purchase(unity).isFinishing());
		assertEquals(PURCHASED + "1#Response#purchase is null", last());
		plugin.SubscriptionItem("vip", "payload");
		assertTrue(purchase(unity).isFinishing());
		assertEquals(PURCHASED + "1#Response#purchase is null", last());
		plugin.PurchaseItem("nope", "payload");
		assertTrue(purchase(unity).isFinishing());
		// PlayStoreService has no nope entry, so getBuyIntent answers 4, no screen is started, and
		// PluginActivity still finishes.
		assertEquals(PURCHASED + "4#Response#purchase is null", last());
	}

	// Hands PluginActivity a paid result that the test makes.
	PluginActivity paid( String json, String signature )
	{
		idle();
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class, shadowOf(unity).getNextStartedActivity()).setup().get();
		// Answers the started purchase screen directly with RESULT_OK, code 0 and the test's data,
		// so handleActivityResult goes on to verify the signature.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
		idle();
		return activity;
	}

	// The store owns only GOLD: consuming VIP would answer 8.
	@Test
	public void paidPurchasesAreConsumedOrReportedAndBadSignaturesFail() throws Exception
	{
		start(new PaidStore(unity, "inapp", GOLD, sign(GOLD)));
		plugin.PurchaseItem("gold", "payload");
		assertTrue(paid(GOLD, sign(GOLD)).isFinishing());
		assertEquals(PURCHASED + "0#Response#inapp#Data#" + GOLD + "#Data#" + sign(GOLD), last());
		plugin.SubscriptionItem("vip", "payload");
		assertTrue(paid(VIP, sign(VIP)).isFinishing());
		assertEquals(PURCHASED + "0#Response#subs#Data#" + VIP + "#Data#" + sign(VIP), last());
		plugin.PurchaseItem("gold", "payload");
		assertTrue(paid(GOLD, "bad").isFinishing());
		// "bad" does not verify, so the code is 6, yet the message still carries the parsed GOLD
		// purchase and its signature.
		assertEquals(PURCHASED + "6#Response#inapp#Data#" + GOLD + "#Data#bad", last());
	}
}
