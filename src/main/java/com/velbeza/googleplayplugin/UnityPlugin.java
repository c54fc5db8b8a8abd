/*
 * Bridges a Unity game to Google Play in-app billing through IabHelper. Unity calls the public
 * methods, each of which hops onto the current activity's UI thread, and results go back to Unity
 * as delimited strings sent to the GooglePlayPlugInObj object. initWithOptions must run first: it
 * stores the SKU list, creates the helper, and after a successful setup registers the broadcast
 * receiver and queries prices. Purchases open PluginActivity with the SKU, its type and the
 * payload, and the purchase and consume listeners report results and send a finish broadcast. The
 * shared instance, the static SkuList and the _helper field are the state every listener reads,
 * and a null _helper marks a disposed plugin.
 */
package com.velbeza.googleplayplugin;

import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.velbeza.googleplayplugin.util.IabBroadcastReceiver;
import com.velbeza.googleplayplugin.util.IabHelper;
import com.velbeza.googleplayplugin.util.IabResult;
import com.velbeza.googleplayplugin.util.Inventory;
import com.velbeza.googleplayplugin.util.Purchase;
import com.velbeza.googleplayplugin.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Implements the broadcast listener so that the receiver registered after setup can call
 * receivedBroadcast on this object.
 */
public class UnityPlugin implements IabBroadcastReceiver.IabBroadcastListener
{
	static final int RC_REQUEST = 10001;
	
	/**
	 * Shared instance handed out by Instance(); it is created on the first call.
	 */
	static UnityPlugin _Instance;
    String TAG = "Unity_GooglePlayPlugIn";
    private IabHelper _helper;
    private IabBroadcastReceiver _broadcastReceiver;
        
    static Intent myIntent;
    /**
     * Static SKU list filled by initWithOptions; both inventory listeners walk it in this order,
     * and its first entry decides the currency code.
     */
    static ArrayList<String> SkuList = new ArrayList<String>();
    
    /**
     * Set only from the SKU at index 0, and only when that SKU came back with details; otherwise
     * it stays null and GetCurrencyCode falls back.
     */
    String currency_code;
    
    /**
     * Set to true by PurchaseItem and SubscriptionItem just before PluginActivity starts; nothing
     * in this class clears it.
     */
    public static boolean sendRequest = false;
    /**
     * Gates DebugLog; it is false until initWithOptions runs, so earlier DebugLog messages are
     * dropped.
     */
    static boolean ShowDebugLog = false;
    
	public static UnityPlugin Instance()
	{
		if( _Instance == null )
		{
			_Instance = new UnityPlugin();
		}
		
		return _Instance;
	}
	
    /**
     * Returns null before the initWithOptions runnable has run and after onDestroy.
     */
    public IabHelper getHelper() 
    {
        return _helper;
    }

    /**
     * Called by the receiver when the owned inventory changes; the query is re-run on the UI
     * thread and answered by mCheckItemListener, which reports unconsumed in-app purchases.
     */
    @Override
    public void receivedBroadcast() 
    {
        // Received a broadcast notification that the inventory of items has changed
        DebugLog("Received broadcast notification. Querying inventory.");
          
        
        UnityPlayer.currentActivity.runOnUiThread(new Runnable()
        {
        	public void run() {
        		_helper.queryInventoryAsync(mCheckItemListener);
            } 
        });    	
        
    }
    
    /**
     * The host activity must forward its results here, or the helper never learns how the purchase
     * flow ended; this returns early when the plugin was never set up or was already destroyed.
     */
    public void onActivityResult( int requestCode, int resultCode, Intent data)
    {
    	DebugLog("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (_helper == null) return;
        
        // Pass on the activity result to the helper for handling
        if (_helper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
    
    /**
     * The receiver is only registered after a successful setup, hence its own null check; clearing
     * _helper makes any listener still pending return without messaging Unity.
     */
    public void onDestroy()
    {
        if (_helper != null) 
        {
        	if( _broadcastReceiver != null )
        	{
        		UnityPlayer.currentActivity.unregisterReceiver(_broadcastReceiver);
        		_broadcastReceiver = null;
        	}
        	_helper.dispose();
        	_helper = null;
        }    	
    	
    }
    
    /**
     * Entry point that must precede every other call, since the other methods use _helper without
     * a null check.
     */
    public void initWithOptions(final String base64Key, final boolean isDebug, final String[] skus) 
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
    	{
    		public void run() 
    		{     	
		        // A null array leaves the SKU list unchanged; otherwise the given IDs are appended
		        // to it.
		        if( skus != null )
		        {			        	
		        	SkuList.addAll(Arrays.asList(skus));	 
		        }
		        
		        // Set before the first DebugLog so that the size message already follows the
		        // caller's flag.
		        ShowDebugLog = isDebug;
		        
		        DebugLog("SkuList Size :" + SkuList.size());
		        
		        _helper = new IabHelper(UnityPlayer.currentActivity, base64Key);
		        _helper.enableDebugLogging(isDebug);
	
		        // Start setup. This is asynchronous and the specified listener
		        // will be called once setup completes.
		        _helper.startSetup(new IabHelper.OnIabSetupFinishedListener() 
		        {
		        	
		            public void onIabSetupFinished(IabResult result) 
		            {
		                // If setup fails or onDestroy ran meanwhile, no receiver is registered and
		                // no inventory query starts, so Unity never receives InitResult.
		                if( result.isSuccess() && _helper != null )
		                {
		                	_broadcastReceiver = new IabBroadcastReceiver(UnityPlugin.this);
		                	UnityPlayer.currentActivity.registerReceiver(_broadcastReceiver, new IntentFilter(IabBroadcastReceiver.ACTION));
		                	// Passing the SKU list makes the result include SKU details, which
		                	// mGotInventoryListener turns into prices.
		                	_helper.queryInventoryAsync(SkuList, mGotInventoryListener);
		                }
		            }
		        });
    		}
    	});
    }
   
    
    /**
     * Rebuilds a Purchase from the type, JSON and signature Unity received in an earlier result;
     * if the JSON cannot be parsed the trace is printed and Unity gets no reply.
     */
    public void ConsumeItem(final String itemType, final String itemJson, final String signature) 
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    	{
            public void run() 
            {
                try 
                {	
                	Purchase purchase = new Purchase(itemType, itemJson, signature);
                    _helper.consumeAsync(purchase, mConsumeFinishedListener);
                } 
                catch (JSONException e) 
                {
                    e.printStackTrace();
                }
            }      	
    	});
    }
    /**
     * The three arrays are parallel and indexed by position, so itemJson and signature need at
     * least as many entries as itemType; a single unparsable JSON aborts the loop and nothing is
     * consumed.
     */
    public void ConsumeItem(final String[] itemType, final String[] itemJson, final String[] signature) 
    { 
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    	{
    		public void run() 
    		{
                try 
                {	
                	List<Purchase> pdList = new ArrayList<Purchase>();
                    
                	for( int i = 0; i < itemType.length; i++ )
                    {
                    	Purchase purchase = new Purchase(itemType[i], itemJson[i], signature[i]);
                    	pdList.add(purchase);
                    }   
                    
                    _helper.consumeAsync(pdList, mConsumeMultiFinishedListener);
                    
                } 
                catch (JSONException e) 
                {
                    e.printStackTrace();
                }    			
    		}      	
    	});
    }
    /**
     * Hands the purchase to PluginActivity through extras; "inapp" set to true marks a one-time
     * item, while SubscriptionItem sends false.
     */
    public void PurchaseItem( final String skuID, final String payload )
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    	{
            public void run() 
            {
                sendRequest = true; 	
                
                Intent i = new Intent( UnityPlayer.currentActivity, PluginActivity.class );
            
                i.putExtra("sku", skuID);
                i.putExtra("inapp", true);
                i.putExtra("developerPayload", payload);
                
                UnityPlayer.currentActivity.startActivity(i);
            } 
        });
    } 
    
    /**
     * Same launch as PurchaseItem, except that "inapp" is false, which marks the SKU as a
     * subscription.
     */
    public void SubscriptionItem( final String skuID, final String payload )
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable()
    	{
            public void run() 
            {
                sendRequest = true; 	
                
                Intent i = new Intent( UnityPlayer.currentActivity, PluginActivity.class );
            
                i.putExtra("sku", skuID);
                i.putExtra("inapp", false);
                i.putExtra("developerPayload", payload);
                
                UnityPlayer.currentActivity.startActivity(i);
            } 
        });
    } 
    
    // Listener that's called when we finish querying the items and subscriptions we own
    public IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
    {
    	// InitResult is sent first, carrying only the success flag, and is sent even if the plugin
    	// was disposed while the query ran.
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    	{
    		UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "InitResult", String.valueOf(result.isSuccess()));
            // Have we been disposed of in the meantime? If so, quit.
            if (_helper == null) return;
            
            if( result.isFailure() ) 
            {
            	UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnPriceResult", "false");
            } 
            else 
            {   		                    
                //Get Price Data
            	DebugLog("sku size : " + SkuList.size());
            	
            	// Built as "sku:price," pairs in SkuList order, so two SKUs a and b priced $0.99
            	// and $1.99 give "a:$0.99,b:$1.99," with a trailing comma; SKUs without details
            	// are skipped.
            	String resultString= "";
            	
            	for( int i = 0; i <  SkuList.size(); i++ )
            	{	
            		SkuDetails skuDetail = inventory.getSkuDetails(SkuList.get(i));
            		DebugLog("SKU : " +   SkuList.get(i) );
            		if( skuDetail != null )
            		{
            			if( i == 0 ) currency_code = skuDetail.getPriceCurrencyCode();
            			resultString += SkuList.get(i) + ":" + skuDetail.getPrice() + ",";
            		}
            	}

            	DebugLog("PriceResult successful : " + resultString);
            	UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnPriceResult", resultString);
            }            
    	}
    };
    
    /**
     * Answers the query started by receivedBroadcast and reports owned purchases so that Unity can
     * consume them.
     */
    public IabHelper.QueryInventoryFinishedListener mCheckItemListener = new IabHelper.QueryInventoryFinishedListener()
    {
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory)
    	{
    		// Have we been disposed of in the meantime? If so, quit.
            if (_helper == null) return;
            
            // Is it a failure?
            if( result.isFailure() )
            {
            	UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnCheckItemResult", "false");
            }
            else
            {    
                String resultString = "";
                for( int i = 0; i < SkuList.size(); i++ )
                {
                    Purchase skuData = inventory.getPurchase(SkuList.get(i));
                    // Only owned purchases with a valid payload are checked for their state.
                    if( ( skuData != null ) && verifyDeveloperPayload(skuData) )
                    {
                        // Only purchases with state 0 whose type passes the in-app test are
                        // reported, each as "type#Data#json#Data#signature" followed by the "#:#"
                        // separator.
                        int state = skuData.getPurchaseState();
                        
                        if (state == 0 && skuData.getItemType() == IabHelper.ITEM_TYPE_INAPP )
                        {
                            resultString += skuData.getItemType() + "#Data#" + skuData.getOriginalJson() + "#Data#" + skuData.getSignature() + "#:#";
                        }
                    } 
                }
                
                // An empty string means no purchase qualified, which Unity can tell apart from the
                // "false" failure reply.
                UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnCheckItemResult", resultString); 
            }
    	}    	
    };
    
    /**
     * The checks run in order: the null purchase comes first so the later branches can read its
     * fields, and every exit path except the in-app consume also sends the finish broadcast.
     */
    public IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            // if we were disposed of in the meantime, quit.
            if (_helper == null) return;                      
            
            // Is it a failure?
            
            if( purchase ==  null )
            {
            	UnityPlayer.currentActivity.sendBroadcast(new Intent("com.velbeza.googleplayplugin.ACTION_FINISH"));
                UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnPurchaseResult", String.valueOf(result.getResponse()) + "#Response#" + "purchase is null" );
            }  
            else if( result.isFailure() )
            {
            	UnityPlayer.currentActivity.sendBroadcast(new Intent("com.velbeza.googleplayplugin.ACTION_FINISH"));
                UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnPurchaseResult", String.valueOf(result.getResponse()) + "#Response#" + purchase.getItemType() + "#Data#" + purchase.getOriginalJson() + "#Data#" + purchase.getSignature() );
            }
            else if( !verifyDeveloperPayload(purchase) )
            {
            	UnityPlayer.currentActivity.sendBroadcast(new Intent("com.velbeza.googleplayplugin.ACTION_FINISH"));
                // A failed payload check is reported with response code 4 in place of the result's
                // own code.
                UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnPurchaseResult", String.valueOf(4) + "#Response#" + purchase.getItemType() + "#Data#" + purchase.getOriginalJson() + "#Data#" + purchase.getSignature() );
            } 
            else 
            {
                DebugLog("Purchase successful.");
                

                if( result.isSuccess() )
                {
                    // In-app items are consumed right away; other types are reported directly.
                    if( purchase.getItemType() == IabHelper.ITEM_TYPE_INAPP )
                    {	
                    	// The finish broadcast and the Unity reply for in-app items come later,
                    	// from mConsumeFinishedListener, once consumption ends.
                    	_helper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                    else
                    {
                    	UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnPurchaseResult", String.valueOf(result.getResponse()) + "#Response#" + purchase.getItemType() + "#Data#" + purchase.getOriginalJson()+ "#Data#" + purchase.getSignature() );
                    	UnityPlayer.currentActivity.sendBroadcast(new Intent("com.velbeza.googleplayplugin.ACTION_FINISH"));
                    }                    
                }                
            }
        }
    };
    
    // Called when consumption is complete
    public IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        // Both branches send the same format, so Unity tells success from failure only by the
        // leading response code; the finish broadcast follows unless the plugin was disposed.
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            // if we were disposed of in the meantime, quit.
            if (_helper == null) return;

            DebugLog("Consume successful.");
            if (result.isSuccess()) 
            {
                UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnPurchaseResult", String.valueOf(result.getResponse()) + "#Response#" + purchase.getItemType() + "#Data#" + purchase.getOriginalJson()+ "#Data#" + purchase.getSignature() );
            } 
            else 
            {
                UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnPurchaseResult", String.valueOf(result.getResponse()) + "#Response#" + purchase.getItemType() + "#Data#" + purchase.getOriginalJson()+ "#Data#" + purchase.getSignature() );
            }
            
            UnityPlayer.currentActivity.sendBroadcast(new Intent("com.velbeza.googleplayplugin.ACTION_FINISH"));
        }
    };
    
    // Called when consumption is complete
    public IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener()
    {
        // The purchase and result lists are read in parallel by index; failed consumptions are
        // left out of the reply, so Unity only sees records that were consumed.
        public void onConsumeMultiFinished(List<Purchase> purchase, List<IabResult> result) 
        {
            // if we were disposed of in the meantime, quit.
            if (_helper == null) return;

            String ResultData = "";
            
        	Log.d(TAG, "Consume successful.");       
        	for( int i = 0; i < result.size(); i++ )
        	{
        		if (result.get(i).isSuccess()) 
        		{
        			// Each successful consumption adds
        			// "response#Response#type#Data#json#Data#signature#:#" to the reply.
        			ResultData += result.get(i).getResponse() + "#Response#" + purchase.get(i).getItemType() + "#Data#" + purchase.get(i).getOriginalJson() + "#Data#" + purchase.get(i).getSignature() + "#:#";
        		}
        	} 
            
            UnityPlayer.UnitySendMessage("GooglePlayPlugInObj", "OnConsumeMultiResult", ResultData );

            
            UnityPlayer.currentActivity.sendBroadcast(new Intent("com.velbeza.googleplayplugin.ACTION_FINISH"));
        }
    
    };
    /** Reads the developer payload but accepts every purchase. */
    boolean verifyDeveloperPayload(Purchase p) 
    {
        p.getDeveloperPayload();
         
        return true;
    }
    
    /**
     * Falls back to "USD" when no price query has set the code yet or the first SKU reported an
     * empty code.
     */
    public String GetCurrencyCode()
    {
    	return ( currency_code == null || currency_code.isEmpty() )?"USD" : currency_code;
    }
   
    
    /**
     * Writes to the Android log under TAG only while ShowDebugLog is true.
     */
    public void DebugLog(String log)
    {
    	if( ShowDebugLog )    	
    		Log.d(TAG, log);
    }
}
