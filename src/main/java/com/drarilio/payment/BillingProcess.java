/*
 * Drives one in-app purchase as a chain of steps posted to flowHandler: fetch payment info from
 * the server, check the product is offered, set up billing and query owned items, create a server
 * order, launch the purchase, have the server verify it, consume it, then report to the
 * PurchaseCompleteListener. Server replies arrive through onConnectCompleteListener and are routed
 * by API in handleConnectResult; billing replies arrive through the three IabHelper listeners. If
 * an owned but unconsumed item is found, the order saved in Storage is reused and the purchase
 * step is skipped. Callers set player, product and listener info before executePayment.
 */
package com.drarilio.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.drarilio.gamepay.PurchaseCompleteListener;
import com.drarilio.login.CONST;
import com.drarilio.login.DrariLioInfo;
import com.drarilio.login.OnConnectCompleteListener;
import com.drarilio.login.Storage;
import com.drarilio.network.ConnectEngine;
import com.drarilio.tool.AppLaunch;
import com.drarilio.tool.CustomProgressDialog;
import com.drarilio.tool.IabException;
import com.drarilio.tool.IabHelper;
import com.drarilio.tool.IabResult;
import com.drarilio.tool.Inventory;
import com.drarilio.tool.MessageDialogBuilder;
import com.drarilio.tool.Purchase;
import com.drarilio.tool.Security;
import com.drarilio.tool.SkuDetails;
import com.drarilio.tool.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingProcess {
	private final String TAG = "BillingPage";
	private IabHelper iabHelper;
	private Activity activity;
	/**
	 * Shared state read and written across steps; productID and the transaction fields are
	 * overwritten from the Purchase once billing returns one.
	 */
	private String serverID, roleID, productID, productPrice, orderID, transactionID, transactionToken, publicKey;
	private Purchase purchase;
	private ConnectEngine.API currentAPI;
	private JSONObject currentConnectResult;
	/**
	 * True when the query found an owned, unconsumed item, so the flow verifies and consumes that
	 * item instead of buying again.
	 */
	private boolean redoPrevious;
	private MessageDialogBuilder messageDialogBuilder;
	private MessageDialogBuilder.MessageDialog messageDialog;
	private CustomProgressDialog progressDialog;
	private int requestCode;
	/**
	 * Steps travel as Message.what set to the constant's ordinal and are read back through
	 * values(), so every sent what must be an ordinal of this enum.
	 */
	private enum TransctionFlow{	
		MSG_GET_PAYMENT_INFO,	
		MSG_QUERY,
		MSG_CREATE_ORDER,
		MSG_PURCHASE,
		MSG_VERIFY,
		MSG_CONSUME,
		MSG_SUCCESS,
		MSG_FAILED,
		MSG_CANCEL};
		private PurchaseCompleteListener purchaseCompleteListener;

		/**
		 * Created with no Looper, so it handles steps on the thread that constructs this
		 * BillingProcess; each case starts one server call or billing action whose callback posts
		 * the next step.
		 */
		private Handler flowHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(TransctionFlow.values()[msg.what]){
				case MSG_GET_PAYMENT_INFO:
					showProgressDialog();
					ConnectEngine.getInstance(activity).getPaymentInfo("1");
					break;
				case MSG_QUERY:
					checkQuery();
					break;
				case MSG_CREATE_ORDER:
					ConnectEngine.getInstance(activity).getPaymentOrderID(DrariLioInfo.getInstance().getUserID(), productPrice, "TWD", "1");
					break;
				case MSG_PURCHASE:
					startPurchace(productID);
					break;
				case MSG_VERIFY:
					ConnectEngine.getInstance(activity).verifyTransaction(orderID, serverID, roleID, productID, transactionID, transactionToken);
					break;
				case MSG_CONSUME:
					dismissProgressDialog();
					iabHelper.consumeAsync(purchase, consumeFinishedListener);
					break;
				case MSG_SUCCESS:
					dismissProgressDialog();
					// purchaseCompleteListener must be set through setOncompleteListener first, as
					// these three cases call it without a null check.
					purchaseCompleteListener.Sucess();					
					break;
				case MSG_FAILED:
					dismissProgressDialog();
					purchaseCompleteListener.Fail();					
					break;
				case MSG_CANCEL:
					dismissProgressDialog();
					purchaseCompleteListener.Cancel();					
					break;
				default:
					dismissProgressDialog();
					break;
				}
			}
		};


		/**
		 * Receives ConnectEngine results once the constructor registers it; onSuccess copies api
		 * and result into fields and moves handling to the UI thread, while onError ends the flow
		 * through showMsg.
		 */
		private OnConnectCompleteListener onConnectCompleteListener = new OnConnectCompleteListener() {			
			@Override
			public void onSuccess(ConnectEngine.API api, JSONObject result) {
				currentAPI = api;
				currentConnectResult = result;
				activity.runOnUiThread(handleConnectResult);
			}

			@Override
			public void onError(com.drarilio.login.Error error) {
				showMsg(error.getErrorCode(),error.getErrorMessage());								
			}
		};

		private Runnable handleConnectResult = new Runnable() {
			@Override
			public void run() {
				if (currentAPI == ConnectEngine.API.GET_PAYMENT_INFO){
					publicKey = currentConnectResult.optString("pubkey");
					JSONArray itemList = currentConnectResult.optJSONArray("itemList");
					// Without an itemList no step is sent and no message shown, so the flow stops
					// with the progress dialog still up.
					if(itemList != null){
						if (CONST.DEBUG) Log.d(TAG, "itemList : " + itemList.toString());
						// The product counts as offered when any itemList entry has a productid
						// equal to productID, ignoring case; productID must be set first or the
						// comparison throws.
						boolean isProductlegal = false;
						for(int index = 0 ; index < itemList.length() ; index++){
							JSONObject item = (JSONObject)itemList.opt(index);
							if(item!=null && productID.equalsIgnoreCase(item.optString("productid"))){
								isProductlegal = true;
								break;
							}
						}
						if(isProductlegal)	
							flowHandler.sendEmptyMessage(TransctionFlow.MSG_QUERY.ordinal());																
						else{
							if (CONST.DEBUG) Log.e(TAG, "Illegal product ID : " + productID);
							showMsg("", Utilities.getString(activity, "billing_can_not_puchase_product"));			
						}	
					}					
				}
				else if (currentAPI == ConnectEngine.API.GET_PAYMENT_ORDER_ID){
					// optString yields an empty string when orderid is missing, which the empty
					// check turns into an error message.
					orderID = currentConnectResult.optString("orderid");
					if(!orderID.isEmpty()){
						// A restored purchase is already paid, so it goes straight to
						// verification; a new order goes to the purchase screen.
						if(redoPrevious)
							flowHandler.sendEmptyMessage(TransctionFlow.MSG_VERIFY.ordinal());												
						else							
							flowHandler.sendEmptyMessage(TransctionFlow.MSG_PURCHASE.ordinal());						
					}
					else{
						showMsg("", Utilities.getString(activity, "billing_order_ID_is_empty"));
					}
				}
				else if (currentAPI == ConnectEngine.API.VERIFY_TRANSACTION){
					flowHandler.sendEmptyMessage(TransctionFlow.MSG_CONSUME.ordinal());	
				}
			}
		};

		private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {			
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				Log.i(TAG,"queryInventoryFinishedListener");
				if (CONST.DEBUG) {
					if (result != null) Log.d(TAG, "billing_query : result :" + result.toString());
					if (inventory != null) Log.d(TAG, "billing_query :   inventory : " + inventory.toString());
				}	
				if(result.isFailure()){
					showMsg("", result.getMessage());
				}
				else{					
					List<String> skusList = inventory.getAllOwnedSkus();
					if (CONST.DEBUG)Log.d(TAG, "skusList : " + skusList);
					if(skusList.isEmpty()){
						redoPrevious = false;
						flowHandler.sendEmptyMessage(TransctionFlow.MSG_CREATE_ORDER.ordinal());
					}
					else{
						// An owned, unconsumed product is left over: finish its transaction first
						redoPrevious = true;
						// Only the first owned sku is handled per run, and productID is replaced
						// by it, so the product requested through setProductInfo is not bought in
						// this run.
						purchase = inventory.getPurchase(skusList.get(0));
						productID = purchase.getSku();
						transactionID = purchase.getOrderId();
						transactionToken = purchase.getToken();
						orderID = loadOrder("KEY_OF_ORDER_ID");
						// With no saved order id a new order is created, and because redoPrevious
						// is true its reply leads to verification rather than a second purchase.
						if(orderID.isEmpty())
							flowHandler.sendEmptyMessage(TransctionFlow.MSG_CREATE_ORDER.ordinal());
						else{
							serverID = loadOrder("KEY_OF_SERVER_ID");
							roleID = loadOrder("KEY_OF_ROLE_ID");							
							flowHandler.sendEmptyMessage(TransctionFlow.MSG_VERIFY.ordinal());
						}//if(orderID.isEmpty())
					}//if(skusList.isEmpty())
				}//if(result.isFailure())
			}//queryInventoryFinishedListener
		};

		IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {			
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				Log.i(TAG,"purchaseFinishedListener");
				if(CONST.DEBUG && result != null) Log.i(TAG, "result : " + result.toString());
				if(result.isFailure()){					
					// 7: item already owned
					if(result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
						showMsg("", result.getMessage());	
					// -1005: user cancelled
					else if(result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED)
						flowHandler.sendEmptyMessage(TransctionFlow.MSG_CANCEL.ordinal());						
					else
						showMsg("", result.getMessage());	
				}
				else{
					// The order, server and role ids are saved before verification so that, if the
					// flow stops now, the next run's inventory query finds the owned item and
					// verifies it with these ids.
					saveOrder();
					BillingProcess.this.purchase = purchase;
					productID = purchase.getSku();
					transactionID = purchase.getOrderId();
					transactionToken = purchase.getToken();										
					flowHandler.sendEmptyMessage(TransctionFlow.MSG_VERIFY.ordinal());
				}
			}
		};

		IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {			
			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.i(TAG,"consumeFinishedListener");
				if(CONST.DEBUG)	Log.d(TAG, "result :" + result);
				if(result.isSuccess()){					
					// Saved ids are cleared only after a successful consume, so a failed consume
					// leaves them for the next run's restore path.
					clearOrder();
					trackPurchase();
					flowHandler.sendEmptyMessage(TransctionFlow.MSG_SUCCESS.ordinal());	
					if(redoPrevious)
						showMsg("", Utilities.getString(activity, "billing_restore_transaction_successfully"));
					else
						showMsg("", Utilities.getString(activity, "billing_transaction_success"));	
				}
				else{
					showMsg("", result.getMessage());										
				}
			}
		};	

		/**
		 * Registers this instance's listener with the shared ConnectEngine, so server results for
		 * the steps below reach this object.
		 */
		public BillingProcess(Activity activity, IabHelper iabHelper) {
			super();
			this.activity = activity;
			this.iabHelper = iabHelper;
			ConnectEngine.getInstance(activity).setOnCompleteListener(onConnectCompleteListener);
		}		

		/**
		 * set players information
		 * @param serverID
		 * @param roleID
		 * @return
		 */
		public BillingProcess setPlayerInfo(String serverID, String roleID){
			if (CONST.DEBUG)Log.d(TAG, "serverID : " + serverID);
			if (CONST.DEBUG)Log.d(TAG, "roleID : " + roleID);
			this.serverID = serverID;
			this.roleID = roleID;
			return this;
		}

		/**
		 * set product information
		 * @param productID
		 * @param productPrice
		 * @return
		 */
		public BillingProcess setProductInfo(String productID, String productPrice){
			if (CONST.DEBUG)Log.d(TAG, "productID : " + productID);
			if (CONST.DEBUG)Log.d(TAG, "productPrice : " + productPrice);
			this.productID = productID;
			this.productPrice = productPrice;
			return this;
		}

		/**
		 * @param purchaseCompleteListener
		 * @return
		 */
		public BillingProcess setOncompleteListener(PurchaseCompleteListener purchaseCompleteListener){
			this.purchaseCompleteListener = purchaseCompleteListener;
			return this;
		}

		/**
		 * execute payment
		 * @param requestCode
		 */
		public void executePayment(int requestCode){
			// requestCode is kept for launchPurchaseFlow, which tags the purchase activity result
			// with it.
			this.requestCode = requestCode;
			flowHandler.sendEmptyMessage(TransctionFlow.MSG_GET_PAYMENT_INFO.ordinal());		
		}

		private void checkQuery() {
			Log.i(TAG,"checkQuery");
			// Security gets the server's pubkey before billing setup starts; the inventory query
			// runs only after setup succeeds.
			Security.setKey(publicKey);
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {			
				@Override
				public void onIabSetupFinished(IabResult result) {
					if(CONST.DEBUG) Log.d(TAG, result.toString());
					if(result.isSuccess())
						iabHelper.queryInventoryAsync(queryInventoryFinishedListener);
					else						
						showMsg("", result.getMessage());
				}
			});
		}

		private void startPurchace(final String purchaseID) {		
			Log.i(TAG,"startPurchace");
			if (CONST.DEBUG) Log.d(TAG, "Product ID : " + purchaseID);
			iabHelper.launchPurchaseFlow(activity, purchaseID, requestCode, purchaseFinishedListener);
		}

		/**
		 * Looks up the product's price and currency with a synchronous inventory query and passes
		 * them to AppLaunch; an IabException only shows a toast and does not change the flow's
		 * outcome.
		 */
		private void trackPurchase(){
			List<String> list = new ArrayList<String>();
			list.add(productID);
			try {
				Inventory inventory = iabHelper.queryInventory(true, list);
				SkuDetails skuDetails = inventory.getSkuDetails(productID);			
				String price = skuDetails.getPrice();
				String currency = skuDetails.getCurrencyCode();				
				AppLaunch.getInstance(activity).trackPurchase(activity, productID, price, currency);				
			} catch (IabException e) {
				Toast.makeText(activity, "Analysis error", Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Each call first queues MSG_FAILED, which closes the progress dialog and calls the
		 * listener's Fail, then shows the message in a dialog on the UI thread. A non-empty
		 * errorCode is appended, e.g. message Timeout with code 408 gives Timeout(Code:408).
		 */
		private void showMsg(final String errorCode,final String errorMessage){		
			flowHandler.sendEmptyMessage(TransctionFlow.MSG_FAILED.ordinal());	
			activity.runOnUiThread(new Runnable() {			
				@Override
				public void run() {
					String message = errorMessage;
					if(!"".equals(errorCode)) message = String.format("%1$s(Code:%2$s)", errorMessage, errorCode);

					//build message dialog
					if(messageDialogBuilder == null) messageDialogBuilder = new MessageDialogBuilder(activity);
					messageDialog =messageDialogBuilder.setMessage(message).build().show();
				}
			});						
		}	

		private void saveOrder(){		
			Storage.getInstance().saveData(activity, "KEY_OF_ORDER_ID", orderID);
			Storage.getInstance().saveData(activity, "KEY_OF_SERVER_ID", serverID);
			Storage.getInstance().saveData(activity, "KEY_OF_ROLE_ID", roleID);			
		}

		private String loadOrder(String key){
			return Storage.getInstance().loadStringData(activity, key);
		}

		private  void clearOrder(){
			Storage.getInstance().clear(activity, "KEY_OF_ORDER_ID");
			Storage.getInstance().clear(activity, "KEY_OF_SERVER_ID");
			Storage.getInstance().clear(activity, "KEY_OF_ROLE_ID");	
		}	

		private void showProgressDialog(){
			// Created once and not cancelable, so the user cannot dismiss it while server and
			// billing steps are pending; it is shown only at the first step.
			if(progressDialog == null){
				progressDialog = new CustomProgressDialog(activity
						,Utilities.getStyleID(activity, "CommProgressDialog"));
				progressDialog.setCancelable(false);
				progressDialog.setMessage("Executing purchase procedure");
			}
			if(!progressDialog.isShowing()) progressDialog.show();
		}

		private void dismissProgressDialog(){
			if(progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();	
		}
	}
