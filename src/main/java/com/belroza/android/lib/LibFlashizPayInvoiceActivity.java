/*
 * Shows an invoice for the signed-in user to confirm or cancel, builds its whole screen in code,
 * and pays the invoice through BelrozaService. onCreate builds the views and then starts a
 * background task that refreshes the user info. When that task finishes, it starts
 * LoadInvoiceAsync, which fetches the invoice into this activity's fields. The background work
 * reports to the UI thread through endLoadingHandler messages: MESSAGE_END_OK fills names, amounts
 * and balances, MESSAGE_AVATAR_LOADED sets the receiver picture, and MESSAGE_END_ERROR shows a
 * toast and closes the screen. The Confirm button runs the pay Runnable on a new thread, which
 * checks the balance, calls payInvoice and records the outcome in the shared FlashizApplication
 * before finishing.
 */
package com.belroza.android.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.belroza.android.lib.core.InvoiceInfo;
import com.belroza.android.lib.core.BelrozaService;
import com.belroza.android.lib.core.BelrozaServiceFactory;
import com.belroza.android.lib.core.PayResult;
import com.belroza.android.lib.core.UserInfo;
import com.belroza.android.lib.helper.Constants;
import com.belroza.android.lib.helper.FlashizApplication;
import com.belroza.android.lib.helper.Preferences;
import com.belroza.android.lib.helper.ResDrawable;
import com.belroza.android.lib.helper.ResString;

/**
 * Keeps every view it later updates as a field, because endLoadingHandler and the pay thread
 * change them after onCreate has returned. The invoice fields start null and are filled only by
 * LoadInvoiceAsync.
 */
public class LibFlashizPayInvoiceActivity extends Activity {

	/**
	 * Converts density-independent pixels to physical pixels and rounds to the nearest pixel by
	 * adding 0.5 before the int cast. For example, 50 dp at density 1.5 gives 75.5 and returns 75,
	 * and at density 2.0 gives 100.5 and returns 100.
	 */
	private int dp(int dp) {

		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);

	}

	/**
	 * Obtained once per activity, this service object makes every remote call in this class: user
	 * info, invoice info, receiver avatar and payment.
	 */
	private BelrozaService belrozaService = BelrozaServiceFactory.getBelrozaService();

	private LinearLayout paylayout;
	private TextView tvAmount;
	private TextView tvReceiver;
	private TextView tvCurrentUser;

	private ImageView myAvatar;
	private ImageView receiverAvatar;
	private TextView tvCurrentBalance;
	private LinearLayout linearArrow;
	private TextView tvAfterBalance;

	// LibFlashizPay informations
	private String currentInvoiceId = null;
	/**
	 * LoadInvoiceAsync assigns these on its background thread, and they stay null until then.
	 * endLoadingHandler reads them only on MESSAGE_END_OK, which is sent after they are assigned,
	 * and it unboxes currentInvoiceAmount, currentIsCredit and withRefill.
	 */
	private Double currentInvoiceAmount = null;
	private String currentInvoiceReceiverFullname = null;
	private String currentInvoiceReceiverMail = null;
	/**
	 * Only the MESSAGE_AVATAR_LOADED branch sets this. If MESSAGE_END_OK is handled first, it is
	 * still null and the refresh image is shown instead.
	 */
	private byte[] currentInvoiceReceiverAvatar = null;
	private Boolean currentIsCredit = null;
	private Boolean withRefill = null;
	private Double newBalanceWithRefill = null;
	private Double newBalanceWithoutRefill = null;
	private Integer numberOfRefill = null;
	private Integer takenAmount = null;

	/**
	 * invoiceId comes from FlashizApplication and may lose its web prefix in onCreate. userKey is
	 * read once from preferences for the user info refresh.
	 */
	private String userKey, invoiceId;
	private FlashizApplication flashizApplication;

	private ImageView imgHeader;
	private LinearLayout payInfolayout;
	private LinearLayout payUserInfolayout;
	private TextView lbDevise;
	private LinearLayout payReceiverInfolayout;
	private LinearLayout infoInvoiceLayout;
	private TableLayout infoTableLayout;
	private TableRow infoTableRow1Layout;
	private TableRow infoTableRow2Layout;
	private LinearLayout layout_refill;
	private LinearLayout layoutButton;
	private Button btCancel;
	private Button btConfirm;
	/**
	 * Replaced by each run of the user info task's onPostExecute, which starts a new invoice load.
	 */
	private AsyncTask<String, Void, String> loadInvoiceTask;
	private TextView tvRefill;
	/**
	 * progressDialog covers the loading phase and is closed by LoadInvoiceAsync.onPostExecute.
	 * progressDialog2 covers a payment and is closed by each UI runnable the pay thread posts.
	 */
	private ProgressDialog progressDialog;
	private ProgressDialog progressDialog2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		flashizApplication = FlashizApplication.getInstance();
		// The id chosen before launch is read from the shared FlashizApplication instance.
		invoiceId = flashizApplication.getInvoiceId();
		userKey = Preferences.readUserKey(getApplicationContext());

		// strip the website prefix when the invoice id was scanned as a full URL
		if (invoiceId.indexOf("http://www.pay-service.example/fr/infos/") >= 0)
			invoiceId = invoiceId.substring("http://www.pay-service.example/fr/infos/".length());
		// This stripped id is the one passed to getInvoiceInfo and payInvoice. The invoiceId
		// extras sent by the cancel and accept paths use flashizApplication.getInvoiceId()
		// instead, which still holds the unstripped value.
		currentInvoiceId = invoiceId;

		// These placeholders keep the fields non-null before the user info task and the Confirm
		// button replace them with ProgressDialog.show results.
		progressDialog = new ProgressDialog(this);
		progressDialog2 = new ProgressDialog(this);

		// Root vertical column that gets the header, the payer/amount/receiver strip, the balance
		// table, the refill box and the buttons, added in that order.
		paylayout = new LinearLayout(this);
		paylayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		paylayout.setBackgroundColor(Color.WHITE);
		paylayout.setOrientation(LinearLayout.VERTICAL);

		/* TITLE HEADER */
		RelativeLayout rl1 = new RelativeLayout(this);
		rl1.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		imgHeader = new ImageView(this);
		imgHeader.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dp(50)));
		imgHeader.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getHeader()));
		imgHeader.setAdjustViewBounds(true);
		rl1.addView(imgHeader);

		/* END TITLE HEADER */

		paylayout.addView(rl1);
		payInfolayout = new LinearLayout(this);
		LayoutParams payInfolayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		payInfolayoutParams.setMargins(dp(10), dp(10), dp(10), dp(10));
		payInfolayout.setLayoutParams(payInfolayoutParams);
		payInfolayout.setOrientation(LinearLayout.HORIZONTAL);
		payInfolayout.setGravity(Gravity.CENTER_HORIZONTAL);
		payInfolayout.setBackgroundColor(Color.parseColor("#E5f6fC"));

		// COL1
		payUserInfolayout = new LinearLayout(this);
		payUserInfolayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		payUserInfolayout.setOrientation(LinearLayout.VERTICAL);
		payUserInfolayout.setGravity(Gravity.CENTER_HORIZONTAL);

		myAvatar = new ImageView(this);
		myAvatar.setLayoutParams(new LayoutParams(dp(90), dp(90)));

		// The avatar held in FlashizApplication is used first, otherwise the Base64 copy in
		// preferences is decoded. decodeByteArray below reads avatar.length, so one of the two
		// sources has to supply bytes.
		byte[] avatar = flashizApplication.getCurrentUserAvatar();

		if (avatar == null)
			avatar = Base64.decode(Preferences.readAvatar(this), Base64.DEFAULT);

		myAvatar.setImageBitmap(BitmapFactory.decodeByteArray(avatar, 0, avatar.length));

		tvCurrentUser = new TextView(this);
		tvCurrentUser.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		tvCurrentUser.setMinHeight(dp(40));
		tvCurrentUser.setGravity(Gravity.CENTER_HORIZONTAL);
		tvCurrentUser.setTextColor(Color.parseColor("#ff3989f9"));

		// The display name uses the same fallback order: the in-memory value first, then
		// preferences.
		String fullUsername = flashizApplication.getCurrentUserFullname();
		if (fullUsername == null)
			fullUsername = Preferences.readFullName(this);
		tvCurrentUser.setText(fullUsername);
		payUserInfolayout.addView(myAvatar);
		payUserInfolayout.addView(tvCurrentUser);
		payInfolayout.addView(payUserInfolayout);
		// END COL 1

		// COL2
		linearArrow = new LinearLayout(this);
		// A weight of 1 lets the arrow column take the width left between the two wrap-content
		// user columns.
		LayoutParams linearArrowParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		linearArrowParams.setMargins(0, dp(20), 0, dp(20));
		linearArrow.setLayoutParams(linearArrowParams);

		linearArrow.setGravity(Gravity.CENTER);

		// The blue arrow is swapped for getBlueArrow2 when the loaded invoice is a credit.
		linearArrow.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getBlueArrow()));

		tvAmount = new TextView(this);
		tvAmount.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		tvAmount.setTextColor(Color.parseColor("#6E6E6E"));
		tvAmount.setTypeface(null, Typeface.BOLD);
		// The second setTextColor overrides the first, so the amount and the currency label beside
		// it draw in black.
		tvAmount.setTextColor(Color.BLACK);
		
		lbDevise = new TextView(this);
		lbDevise.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		lbDevise.setTextColor(Color.parseColor("#6E6E6E"));
		lbDevise.setTypeface(null, Typeface.BOLD);
		lbDevise.setText(ResString.getInstance().getTrad("lbDevise"));
		lbDevise.setTextColor(Color.BLACK);
		
		
		// The amount text stays empty until MESSAGE_END_OK formats currentInvoiceAmount into it.
		linearArrow.addView(tvAmount);
		linearArrow.addView(lbDevise);
		payInfolayout.addView(linearArrow);
		// END COL 2

		// COL3
		payReceiverInfolayout = new LinearLayout(this);
		LayoutParams payReceiverInfolayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		payReceiverInfolayout.setLayoutParams(payReceiverInfolayoutParams);
		payReceiverInfolayout.setOrientation(LinearLayout.VERTICAL);
		payReceiverInfolayout.setGravity(Gravity.CENTER_HORIZONTAL);

		receiverAvatar = new ImageView(this);
		receiverAvatar.setLayoutParams(new LayoutParams(dp(90), dp(90)));


		tvReceiver = new TextView(this);
		tvReceiver.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		tvReceiver.setGravity(Gravity.CENTER_HORIZONTAL);
		tvReceiver.setTextColor(Color.parseColor("#ff3989f9"));
		// The current user's name is shown here as a placeholder until MESSAGE_END_OK replaces it
		// with the receiver's full name.
		tvReceiver.setText(FlashizApplication.getInstance().getCurrentUserFullname());
		payReceiverInfolayout.addView(receiverAvatar);
		payReceiverInfolayout.addView(tvReceiver);

		payInfolayout.addView(payReceiverInfolayout);
		paylayout.addView(payInfolayout);

		// COL4
		infoInvoiceLayout = new LinearLayout(this);
		LayoutParams infoInvoiceLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		infoInvoiceLayout.setLayoutParams(infoInvoiceLayoutParams);
		infoInvoiceLayout.setOrientation(LinearLayout.VERTICAL);
		infoInvoiceLayout.setGravity(Gravity.CENTER);

		infoTableLayout = new TableLayout(this);
		LayoutParams infoTableLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
		infoTableLayoutParams.setMargins(dp(5), 0, dp(5), 0);
		infoTableLayout.setPadding(dp(5), dp(5), dp(5), dp(5));
		
		infoTableLayout.setLayoutParams(infoTableLayoutParams);
		infoTableLayout.setBackgroundColor(Color.parseColor("#E5f6fC"));
		infoTableLayout.setOrientation(LinearLayout.VERTICAL);
		
		
			// Row one holds a label, the current balance value and the currency. The value is
			// filled on MESSAGE_END_OK and left empty when FlashizApplication has no balance.
			infoTableRow1Layout = new TableRow(this);
			infoTableRow1Layout.setGravity(Gravity.CENTER_HORIZONTAL);

			TextView tvLbCurrentBalance = new TextView(this);
			tvLbCurrentBalance.setText(ResString.getInstance().getTrad("lbCurrentBalance"));
			tvLbCurrentBalance.setTextColor(Color.parseColor("#3989f9"));

			// This local lbDevise shadows the field of the same name, so the field still refers to
			// the currency label in the arrow column.
			TextView lbDevise = new TextView(this);
			lbDevise.setTextColor(Color.parseColor("#3989f9"));
			lbDevise.setText(ResString.getInstance().getTrad("lbDevise"));

			tvCurrentBalance = new TextView(this);
			tvCurrentBalance.setTextColor(Color.parseColor("#3989f9"));
			tvCurrentBalance.setPadding(dp(10), 0, 0, 0);

			infoTableRow1Layout.addView(tvLbCurrentBalance);
			infoTableRow1Layout.addView(tvCurrentBalance);
			infoTableRow1Layout.addView(lbDevise);

			infoTableLayout.addView(infoTableRow1Layout);
			
			
			// Row two shows the projected balance after payment. It starts red, and the credit
			// case recolors the value blue.
			infoTableRow2Layout = new TableRow(this);
			LayoutParams infoTableRow2LayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			infoTableRow2Layout.setLayoutParams(infoTableRow2LayoutParams);
			infoTableRow2Layout.setPadding(0, dp(5), 0, 0);
			infoTableRow2Layout.setGravity(Gravity.CENTER_HORIZONTAL);

			TextView lbAfterBalance = new TextView(this);
			lbAfterBalance.setText(ResString.getInstance().getTrad("lbAfterBalance"));
			lbAfterBalance.setTextColor(Color.parseColor("#ff0000"));

			TextView lbDeviseBis = new TextView(this);
			lbDeviseBis.setText(ResString.getInstance().getTrad("lbDevise"));
			lbDeviseBis.setTextColor(Color.parseColor("#ff0000"));

			tvAfterBalance = new TextView(this);
			tvAfterBalance.setTextColor(Color.parseColor("#ff0000"));
			tvAfterBalance.setPadding(dp(10), 0, 0, 0);

			infoTableRow2Layout.addView(lbAfterBalance);
			infoTableRow2Layout.addView(tvAfterBalance);
			infoTableRow2Layout.addView(lbDeviseBis);

			infoTableLayout.addView(infoTableRow2Layout);
			infoInvoiceLayout.addView(infoTableLayout);
			
			
			// END Info
					layout_refill = new LinearLayout(this);
					LayoutParams layout_refillParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					layout_refillParams.setMargins(dp(5), dp(5), dp(5), dp(5));
					layout_refill.setLayoutParams(layout_refillParams);
					layout_refill.setBackgroundColor(Color.parseColor("#E5f6fC"));
					layout_refill.setGravity(Gravity.CENTER);
					layout_refill.setOrientation(LinearLayout.VERTICAL);
					// INVISIBLE rather than GONE keeps the refill box's space in the layout, so
					// showing it for a refill invoice does not move the buttons.
					layout_refill.setVisibility(View.INVISIBLE);
					tvRefill = new TextView(this);
					tvRefill.setTextColor(Color.BLACK);
					tvRefill.setTypeface(null, Typeface.BOLD);
					tvRefill.setGravity(Gravity.CENTER);
					layout_refill.addView(tvRefill);
					paylayout.addView(infoInvoiceLayout);
					paylayout.addView(layout_refill);



		
		// END COL4

		layoutButton = new LinearLayout(this);
		LayoutParams layoutButtonParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 0);
		layoutButtonParams.setMargins(0, 0, 0, dp(10));
		layoutButton.setLayoutParams(layoutButtonParams);
		layoutButton.setOrientation(LinearLayout.HORIZONTAL);


		layoutButton.setGravity(Gravity.CENTER_HORIZONTAL);


		btCancel = new Button(this);
		LayoutParams btCancelParams = new LinearLayout.LayoutParams(dp(130), dp(50), 0);
		btCancelParams.setMargins(0, 0, 0, dp(10));
		btCancel.setLayoutParams(btCancelParams);
		
		btCancel.setText(ResString.getInstance().getTrad("btCancel"));
		btCancel.setTextColor(Color.WHITE);
		btCancel.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getBtnRed()));

		btConfirm = new Button(this);
		LayoutParams btConfirmParams = new LinearLayout.LayoutParams(dp(130), dp(50), 0);
		btConfirmParams.setMargins(dp(10), 0, 0, 0);
		btConfirm.setLayoutParams(btConfirmParams);
		btConfirm.setText(ResString.getInstance().getTrad("btConfirm"));
		btConfirm.setTextColor(Color.WHITE);
		btConfirm.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getBtnBlue()));

		layoutButton.addView(btCancel);
		layoutButton.addView(btConfirm);

		paylayout.addView(layoutButton);
		// addContentView appends the whole tree to the window's content area.
		addContentView(paylayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		btConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Shows the payment dialog and disables Confirm so another tap cannot start a
				// second payment thread. It then runs pay on its own thread so the service call
				// stays off the UI thread.
				progressDialog2 = ProgressDialog.show(LibFlashizPayInvoiceActivity.this, ResString.getInstance()
						.getTrad("waitTitle"), ResString.getInstance().getTrad("paymentInProgress"));
				progressDialog2.show();
				btConfirm.setEnabled(false);
				Thread payNow = new Thread(pay);
				payNow.start();

			}
		});

		btCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// A return activity is started only if the host registered one for cancellation,
				// and it gets the invoice id under the extra name invoiceId. Either way, the
				// cancel result is recorded and this screen closes.
				if (flashizApplication.getActivityBackCanceled() != null) {
					Intent intent = new Intent(getBaseContext(), flashizApplication.getActivityBackCanceled());
					intent.putExtra("invoiceId", flashizApplication.getInvoiceId());
					startActivity(intent);
				}
				flashizApplication.setResultActivityBack(Constants.MESSAGE_ACTIVITY_RESULT_CANCEL);
				LibFlashizPayInvoiceActivity.this.finish();
			}
		});

		// Runs before the invoice load, so the balance in FlashizApplication is refreshed, when
		// that call succeeds, before endLoadingHandler computes the projected balance from it.
		AsyncTask<Void, Void, Void> reloadUserInfo = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				// Refreshes the user info and balance on a background thread and saves the name
				// and username to preferences for later launches. A failed refresh keeps the known
				// values, and the invoice load that follows shows the error if there is one.
				try {
					UserInfo currentUserInfos = belrozaService.getUserInfos(userKey);
					flashizApplication.updateWithUserInfo(currentUserInfos);
					Preferences.saveFullName(getApplicationContext(), flashizApplication.getCurrentUserFullname());
					Preferences.saveUsername(getApplicationContext(), flashizApplication.getCurrentUsername());
				} catch (Exception e) {
					Log.e("FlashizLib", "Bad user infos");
				}

				return null;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (progressDialog != null)
					progressDialog.dismiss();
				// Replaces any dialog shown so far. LoadInvoiceAsync dismisses this dialog in its
				// onPostExecute once the invoice load finishes.
				progressDialog = ProgressDialog.show(LibFlashizPayInvoiceActivity.this, ResString.getInstance()
						.getTrad("waitTitle"), ResString.getInstance().getTrad("waitMsgLoadingAvatar"));
				progressDialog.show();
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (loadInvoiceTask != null)
					if (loadInvoiceTask.isCancelled())
						loadInvoiceTask.cancel(true);
				// Starting the invoice load here, on the UI thread after the refresh has finished,
				// is what keeps the two background steps in order.
				loadInvoiceTask = new LoadInvoiceAsync().execute();
			}
		};
		// Starts the chain: user info refresh, then invoice load, then the handler messages.
		reloadUserInfo.execute();
	}

	/**
	 * Fetches the invoice for currentInvoiceId, copies its fields into the activity, starts the
	 * receiver avatar download and reports the outcome to endLoadingHandler. The returned string
	 * is always null.
	 */
	private class LoadInvoiceAsync extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Closes the loading dialog opened by the user info task whatever the outcome, since
			// success and failure are both handled through the handler.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		protected String doInBackground(String... fullInvoiceId) {

			String userKey = Preferences.readUserKey(getApplicationContext());

			InvoiceInfo invoiceInfo = null;

			try {

				// A null result and an exception both end in MESSAGE_END_ERROR. The exception path
				// also records the cancel result and the finish flag first.
				invoiceInfo = belrozaService.getInvoiceInfo(userKey, currentInvoiceId);

				if (invoiceInfo != null) {
					currentInvoiceAmount = invoiceInfo.getAmount();
					currentIsCredit = invoiceInfo.getIsCredit();

					currentInvoiceReceiverFullname = invoiceInfo.getReceiverFullname();
					currentInvoiceReceiverMail = invoiceInfo.getReceiverMail();

					withRefill = invoiceInfo.getWithRefill();
					newBalanceWithRefill = invoiceInfo.getNewBalanceWithRefill();
					newBalanceWithoutRefill = invoiceInfo.getNewBalanceWithoutRefill();
					numberOfRefill = invoiceInfo.getNumberOfRefill();
					takenAmount = invoiceInfo.getTakenAmount();

					// The avatar is fetched on a separate thread so MESSAGE_END_OK is not held up,
					// which means the avatar and end messages can reach the handler in either
					// order.
					if (invoiceInfo.getReceiverMail() != null) {
						Thread loadAvatar = new Thread() {

							@Override
							public void run() {
								byte[] avatarRec = belrozaService.getAvatar(currentInvoiceReceiverMail);
								if (avatarRec != null) {
									Message endLoading = endLoadingHandler.obtainMessage(Constants.MESSAGE_AVATAR_LOADED);
									// The avatar travels as a Base64 string under the Bundle key
									// payerUsername and is decoded back into bytes in the
									// MESSAGE_AVATAR_LOADED branch.
									endLoading.getData().putString("payerUsername",
											Base64.encodeToString(avatarRec, Base64.DEFAULT));
									endLoadingHandler.sendMessage(endLoading);

								} else {
									endLoadingHandler.sendEmptyMessage(Constants.MESSAGE_END_ERROR);
								}
							}
						};
						loadAvatar.start();
					}
					// Sent after every invoice field above is assigned, so the handler sees them
					// set.
					endLoadingHandler.sendEmptyMessage(Constants.MESSAGE_END_OK);

				} else {
					endLoadingHandler.sendEmptyMessage(Constants.MESSAGE_END_ERROR);
				}
			} catch (Exception e) {
				flashizApplication.setResultActivityBack(Constants.MESSAGE_ACTIVITY_RESULT_CANCEL);
				flashizApplication.setFinish(true);
				Log.e("FlashizLib", "Bad Invoice");
				endLoadingHandler.sendEmptyMessage(Constants.MESSAGE_END_ERROR);
			}
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	@SuppressLint("HandlerLeak")
	private Handler endLoadingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Fills the screen from the invoice fields. An unknown current balance leaves both
			// balance values blank, except on the refill path, which takes its figure from the
			// invoice.
			if (msg.what == Constants.MESSAGE_END_OK) {
				tvReceiver.setText(currentInvoiceReceiverFullname);
				tvAmount.setText(Constants.FORMAT_DECIMAL.format(currentInvoiceAmount));
				// The balance shown is the one in FlashizApplication, which the user info task
				// updated if its call succeeded.
				tvCurrentBalance.setText(flashizApplication.getCurrentBalance() == null ? "" : Constants.FORMAT_DECIMAL.format(flashizApplication.getCurrentBalance()));

				Double newBalance = null;
				// Credit case: a balance of 20 and an amount of 5 give 25, shown in blue with the
				// second arrow image.
				if (currentIsCredit) {
					if (flashizApplication.getCurrentBalance() != null)
						newBalance = flashizApplication.getCurrentBalance() + currentInvoiceAmount;

					tvAfterBalance.setText(newBalance == null ? "" : Constants.FORMAT_DECIMAL.format(newBalance));
					tvAfterBalance.setTextColor(Color.parseColor("#3989f9"));
					linearArrow.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getBlueArrow2()));
				} else {
					// Refill case: the projected balance comes from newBalanceWithRefill. The
					// notice formats numberOfRefill times takenAmount, for example 2 refills of 10
					// give 20, followed by the currency label.
					if (withRefill) {// display refill
						layout_refill.setVisibility(View.VISIBLE);
						tvAfterBalance.setText(Constants.FORMAT_DECIMAL.format(newBalanceWithRefill));
						tvRefill.setText(String.format(ResString.getInstance().getTrad("lbRefill"),
								numberOfRefill * takenAmount, ResString.getInstance().getTrad("lbDevise")));
					} else {

						// Plain debit case: a balance of 8 and an amount of 3 give 5. A negative
						// result, such as 3 minus 8, greys Confirm and relabels it lbChargePaid,
						// and the pay Runnable refuses that payment.
						if (flashizApplication.getCurrentBalance() != null)
							newBalance = flashizApplication.getCurrentBalance() - currentInvoiceAmount;

						if (newBalance != null && newBalance < 0) {
							btConfirm.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getGreyButton()));
							btConfirm.setText(ResString.getInstance().getTrad("lbChargePaid"));
						}

						tvAfterBalance.setText(newBalance == null ? "" : Constants.FORMAT_DECIMAL.format(newBalance));

					}

				}
				if (currentInvoiceReceiverAvatar != null) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// An inSampleSize of 4 decodes the image at a quarter of its width and height,
					// which is one sixteenth of the pixels.
					options.inSampleSize = 4;
					receiverAvatar.setImageBitmap(BitmapFactory.decodeByteArray(currentInvoiceReceiverAvatar, 0,
							currentInvoiceReceiverAvatar.length, options));
				} else {
					// With no avatar yet, the refresh image goes in as the background. A later
					// MESSAGE_AVATAR_LOADED sets the bitmap, which draws over it.
					receiverAvatar
					.setBackgroundDrawable(new BitmapDrawable(ResDrawable.getRefresh()));
				}
			} else if (msg.what == Constants.MESSAGE_END_ERROR) {// error status
				// Every load failure ends here: a short toast near the bottom, the cancel result
				// and finish flag stored in FlashizApplication, and the activity closed.
				Toast toast = Toast.makeText(getApplicationContext(), ResString.getInstance()
						.getTrad("errInvalidInvoice"), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 60);
				toast.show();
				flashizApplication.setResultActivityBack(Constants.MESSAGE_ACTIVITY_RESULT_CANCEL);
				flashizApplication.setFinish(true);
				LibFlashizPayInvoiceActivity.this.finish();
			} else if (msg.what == Constants.MESSAGE_AVATAR_LOADED) {// avatar
				// The decoded bytes are kept so that a MESSAGE_END_OK handled afterwards shows
				// this avatar instead of the refresh image.
				currentInvoiceReceiverAvatar = Base64.decode(msg.getData().getString("payerUsername"),
						Base64.DEFAULT);
				receiverAvatar.setImageBitmap(BitmapFactory.decodeByteArray(currentInvoiceReceiverAvatar, 0,
						currentInvoiceReceiverAvatar.length));
			}
		}
	};

	/**
	 * Runs on the payNow thread started by Confirm. Dialog and toast changes are posted with
	 * runOnUiThread, while the FlashizApplication updates, startActivity and finish are called
	 * from this thread.
	 */
	Runnable pay = new Runnable() {

		@Override
		public void run() {

			Double currentSolde = flashizApplication.getCurrentBalance();

			// A debit with no refill that would take the balance below zero is refused here
			// without calling the service. For example, a balance of 10 and an amount of 12.5 give
			// -2.5, which is refused. Credits, refill invoices and an unknown balance always go to
			// the service.
			if (currentSolde != null && currentSolde - currentInvoiceAmount < 0 && !currentIsCredit && !withRefill) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progressDialog2.dismiss();
						Toast toast = Toast.makeText(getApplicationContext(), ResString.getInstance().getTrad(
								"errBalanceNegative"), Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 60);
						toast.show();
					}
				});
			} else {
				try {
					// A non-null PayResult counts as success. A null result and an exception are
					// both reported with the errPayInvoice text.
					PayResult result = belrozaService.payInvoice(Preferences.readUserKey(getBaseContext()), currentInvoiceId);
					if (result != null) {
						// Stores the new balance returned by the service in FlashizApplication.
						flashizApplication.setCurrentBalance(result.getNewBalance());
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressDialog2.dismiss();
								Toast toast = Toast.makeText(getApplicationContext(), ResString.getInstance().getTrad(
										"infoInvoicePayed"), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 60);
								toast.show();
							}
						});

						// If the host registered an activity for accepted payments, it is started
						// with the invoice id. Then the accepted result and finish flag are set,
						// and the return skips the cancel lines below.
						if (flashizApplication.getActivityBackAccepted() != null) {
							Intent intent = new Intent(getBaseContext(), flashizApplication.getActivityBackAccepted());
							intent.putExtra("invoiceId", flashizApplication.getInvoiceId());
							startActivity(intent);
						}
						flashizApplication.setResultActivityBack(Constants.MESSAGE_ACTIVITY_RESULT_ACCEPTED);
						flashizApplication.setFinish(true);
						LibFlashizPayInvoiceActivity.this.finish();
						return;
					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								progressDialog2.dismiss();
								Toast toast = Toast.makeText(getApplicationContext(), ResString.getInstance().getTrad(
										"errPayInvoice"), Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 60);
								toast.show();
							}
						});
					}
				} catch (Exception mce) {
					// Stored in the exception field, which the posted runnable reads to append the
					// message to the toast.
					exception = mce;
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progressDialog2.dismiss();
							Toast toast = Toast.makeText(getApplicationContext(), ResString.getInstance().getTrad(
									"errPayInvoice")
									+ ":" + exception.getMessage(), Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 60);
							toast.show();
						}
					});
				}
				// A refused or failed payment is an error exit.
				flashizApplication.setResultActivityBack(Constants.MESSAGE_ACTIVITY_RESULT_CANCEL);
				flashizApplication.setFinish(true);
				LibFlashizPayInvoiceActivity.this.finish();
			}
		}
	};
	/**
	 * Holds the last payment failure. The pay thread writes it just before posting the error toast
	 * that reads it.
	 */
	private Exception exception;
}
