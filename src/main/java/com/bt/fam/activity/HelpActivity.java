/*
 * Builds a help screen of frequently asked questions and opens each answer in a full-screen
 * dialog. onCreate fills one container with two sections, each a header followed by one clickable
 * row per question. Each row stores its answer string as its view tag, and the activity's own
 * onClick reads that tag back, so the questions and answers only need to line up by index.
 * setupViews then sets up the shared title bar and bottom tabs. Any exception in this setup is
 * turned into a device and app report that the user can email through showErrorDialog.
 */
package com.bt.fam.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bt.fam.R;
import com.bt.fam.listeners.BottomTabListener;
import com.bt.fam.util.WebUtilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * Displays help questions; tapping one shows its answer in a dialog.
 */
public class HelpActivity extends Activity implements OnClickListener {
	/**
	 * Version and timestamp fragments, each starting with a newline and tab, appended to the error
	 * report; if an exception happens before they are assigned, string concatenation prints them
	 * as "null".
	 */
	String strVersionCode, strDatetime;

	/**
	 * Everything here, including setupViews, runs inside one try block, so an exception at any
	 * step skips the remaining rows and shows the report dialog instead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.help_view);
			String[] ticketBooking;
			String[] ticketBookingAns;
			String[] ticketPay;
			String[] ticketPayAns;
			// getPackageInfo declares a checked NameNotFoundException, which is one reason the
			// whole body sits inside try/catch.
			strVersionCode = "\n\tVersion : "
					+ getPackageManager().getPackageInfo(getPackageName(),
							0).versionName;
			Date d = new Date();
			// The timestamp is taken once at creation, not at failure time, so a report shows when
			// the screen was opened.
			strDatetime = "\n\tDate : " + d.toString();
			int intCounterTicket;
			// Headers and question rows are appended to this container in order, which gives the
			// on-screen order: booking header, booking questions, payment header, payment
			// questions.
			LinearLayout laytParent = (LinearLayout) findViewById(R.id.helpContent);
			// One inflater is fetched up front and reused for every row in both loops.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The header is built in code rather than inflated, so its size, colours, centring and
			// padding are set here by hand; the same settings are repeated for the payment header.
			TextView tvHeader = new TextView(this);
			tvHeader.setText("Ticket Booking");
			tvHeader.setTextSize(20f);
			tvHeader.setTextColor(Color.WHITE);
			tvHeader.setGravity(Gravity.CENTER);
			tvHeader.setPadding(0, 8, 0, 8);
			tvHeader.setBackgroundColor(Color.DKGRAY);
			// Entry i of this array pairs with entry i of ticketBookingAns; both hold 19 entries.
			ticketBooking = new String[] {
					"When does advance booking open on Starlight Theatres?",
					"Do you charge extra fees for a booking?",
					"Can I choose my seat at Starlight Theatres?",
					"How many tickets can I book in one transaction?",
					"Is there a telephone number where I can contact you and book my tickets?",
					"Is there a cut off time for booking tickets?",
					"Age limit for children requiring a ticket:",
					"How can I confirm whether my tickets have been booked?",
					"I booked tickets through the website but did not get the confirmation email / SMS.",
					"Will my tickets be delivered after my booking is done?",
					"Do I need to carry my Credit/ Debit card when I collect my tickets?",
					"What do I carry while collecting the tickets incase of a Net Banking Transaction.",
					"I have booked tickets on my credit card for my friends/family, but I cannot attend the show personally. How do I ensure that they will be issued tickets at the cinema without my card?",
					"How much time before the show do I have to collect my tickets?",
					"My booking number is __________. Can you check and revert if my booking is confirmed?",
					"I accidentally booked my tickets for today instead of tomorrow, can you change the tickets?",
					"Can I change my seat numbers?",
					"Can I change the show time that I have booked for?",
					"Can we cancel or replace our tickets?" };
			ticketBookingAns = new String[] {
					"The advance booking facility is directly controlled by the Cinema. Whenever the Cinema opens the show for advance booking, the show is automatically made available on Starlight Theatres. We also have the facility of pre-book for big movies. Please check this section for advance bookings of movies weeks in advance.",
					"Starlight Theatres charges a convenience fee of Rs. 5/- to Rs. 25/- (depending on the ticket price) per ticket and service tax on the convenience fee w.e.f. July 1, 2009. Plus government taxes if applicable.",
					"Yes, this is one of the most important features we offer. You have the choice of selecting or changing your seats at every step of the transaction. This facility is available to only those venues that support this feature.",
					"You are allowed a maximum of 10 tickets per transaction in each area category of the cinema screen. The maximum and minimum tickets may vary from time to time. You can get in touch with the call center at 022-55501234 to book more than 10 tickets.",
					"Apart from web bookings, we also offer a call center booking service in the following cities: Mumbai, Delhi, Noida, Gurgaon, Chandigarh, Pune, Hyderabad and Bangalore. You can call 55501234 in all these cities at local call rates. This number is accessible through land lines, GSM and CDMA phones. From other cities please call us on 022 55501234",
					"The cut-off time for booking may vary from cinema to cinema as it is governed by the cinema. Its usually 1-2 hours before the show start time.",
					"Delhi/ NCR: Children aged 3 years and above will require a separate ticket Rest of the cities: Children aged 2 years and above will require a separate ticket",
					"When a booking is confirmed, an email is automatically sent to you with the booking details. If you so choose, an SMS can also be sent to your mobile phone. In the rare case that you do not receive the email or SMS, you can check for the booking details on the website, if you are a registered user. Alternately, call our helpdesk on 022-55501234 and dial 4 for assistance",
					"You can check for the booking details on the website if you are a registered user by logging on and going to your booking history. Alternately, call our helpdesk on 022-55501234 and dial 4 for assistance.",
					"No. Your tickets are confirmed and paid for, and delivery is not necessary. You can visit the cinema at any time before the show and collect your tickets from the box office. Please note that you will be required to show the credit card used and sign on the acknowledgement slip while collecting the tickets.",
					"Yes. It is necessary to carry the Credit/ Debit card used for booking when you pick the tickets from the cinema. This is to ensure that the person booking the ticket is the bonafide owner of the card.",
					"Incase of a Net Banking Transaction, kindly carry a Photo id. Proof along with the SMS confirmation or a printout of the booking confirmation page",
					"In the rare case you are not able to attend the show, please take a photocopy of the front and reverse of your card, sign the photocopied page. This can be used by your friends/family to pick up the tickets in your absence.",
					"Since the ticket is already paid for, it is available for collection at the box office at any time before the show. You can even visit the cinema 1 minute prior to the show time and collect your ticket. However, we recommend collecting the ticket 10-15 minutes earlier in case of a queue at the box office. ",
					"If you are a registered user, please login with your username and password. Then check the Booking History section, which will show a list of all bookings done by you. If the booking details show up in this section, then your booking has been successful. Alternately, call our helpdesk on 022-55501234 and dial 4 for assistance or email us at. helpdesk.tickethub.example ",
					"No. It is not possible to replace or refund tickets once they have been booked.",
					"No. It is not possible to change the seat numbers of a ticket once booked.",
					"No. It is not possible to change the show time once a ticket has been booked.",
					"No. As per government regulations, once a ticket has been paid for, it is deemed sold. It cannot be replaced or cancelled." };
			// FILL_PARENT width stretches the header across the container, and WRAP_CONTENT keeps
			// its height to the text plus padding.
			laytParent.addView(tvHeader, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);
			for (intCounterTicket = 0; intCounterTicket < ticketBooking.length; intCounterTicket++) {
				// Inflating with a null parent means the row's layout parameters from its XML root
				// are not applied; addView then gives it the container's default parameters.
				TextView tv = (TextView) inflater
						.inflate(R.layout.sr_item, null);
				tv.setText(ticketBooking[intCounterTicket]);
				// The tag carries the answer text to onClick, so no lookup table is needed when a
				// row is tapped.
				tv.setTag(ticketBookingAns[intCounterTicket]);
				tv.setClickable(true);
				// Every question row shares this activity as its listener; onClick tells rows
				// apart only by their tags.
				tv.setOnClickListener(this);
				laytParent.addView(tv);
			}

			// Ticket Pay
			ticketPay = new String[] {
					"Verified By Visa ? MasterCard Secure Code",
					"How do I get this 'extra password'?",
					"What do I do after registering with VBV/MSC?",
					"Do American Express cards have a similar authentication?",
					"What if my bank does not support VBV/MSC?",
					"What are the modes of payment available to book tickets?",
					"When I enter my credit card information, the website asks for a CVV code. What is the CVV code?",
					"My booking has been rejected, but my credit card has been charged? What do I do?",
					"The refund has still not been credited in my credit card account",
					"In spite of several reminders, the refund is still not reflecting on my card.",
					"Can I book my tickets without my credit card since I don't want to disclose my credit card details?" };
			// Index-aligned with ticketPay; both hold 11 entries.
			ticketPayAns = new String[] {
					"The RBI has made it mandatory, from 1st August 2009 onwards, for all online transactions to have an extra level of authentication to make online shopping safer. The 'extra' level, is a password that you will have to enter after entering your credit/debit card details while making online payments. You will require this for transacting on any website in India, including Starlight Theatres. This new technology is called VBV  Verified by Visa or MSC  MasterCard Secure Code. ",
					"Its simple. Log on to your banks website, register your card for Verified by Visa or MasterCard SecureCode and get your password. Each bank has its own process for card registration so log on to your banks website for details.",
					"Now, every time you book on Starlight Theatres, after entering your card details on the payment page, you will be redirected to your banks website. Enter your VBV/MSC password thereafter which you will be redirected back to TicketHub for completing the booking process.",
					"For Amex cards the extra level of authentication will work slightly differently. Amex uses the AVS Address Verification System. On the payment page on Starlight Theatres, you will be asked to enter your billing address. This will be checked against your billing address the bank has on its records. If the addresses dont match your payment will be rejected. If you dont remember your exact billing address, you can confirm it from your Credit Card statement.",
					"The RBI notification concerns cards issued within India only. If your card is issued outside India, your online transactions will go through even without this extra authentication step (unless your Card Issuer requires VBV/MSC authentication). If your card is issued in India and does not support VBV/MSC, we suggest you look for a new bank.Please Note: The information and explanations herein are as TicketHubs interpretation and meant as a basic guide for TicketHubs customers and website visitors. TicketHub will not be responsible for any direct, indirect or consequential liabilities arising out of your decision to use or act on the above or otherwise.",
					"Starlight Theatres offers multiple payment options like Credit Card, Debit Card, Net Banking, Mobile Payments and Gift Vouchers. We will be adding new payment options in the near future.",
					"The CVV is a 3 or 4 digit code embossed or imprinted on the reverse side of Visa and MasterCard credit cards. This is an extra security measure to ensure that you have access or physical possession of the credit card itself in order to use the CVV code. ",
					"This is a very rare situation, and can occur in case of a network fluctuation at the cinema. In this case, a reverse request for the charge on your credit card will be sent by us the same day to the bank. Please be assured that if the ticket has not been successfully booked, your card payment will be reversed.",
					"As per our company policy, we send a reverse request to the bank by the end of the day. Depending on the card issuing bank, it can sometimes take upto a week for the reversal to take effect.",
					"As per our company policy, we send a reverse request to the bank by the end of the day. Depending on the card issuing bank, it can sometimes take upto a week for the reversal to take effect. If it has been longer then a week, please contact us on helpdesk.tickethub.example or call us on 022-55501234 and we will take this up on priority with the bank to ensure the refund is done immediately.",
					"Starlight Theatres offers credit card and select debit card bookings and the site is completely secure. Payment can also be made through the Netbanking facility. However, if you wish to pay by cash, we suggest you contact our call center on 55501234 to book tickets" };

			// The tvHeader variable is reused, but a new TextView is required, because a view that
			// already has a parent cannot be added a second time.
			tvHeader = new TextView(this);
			tvHeader.setText("Payment");
			tvHeader.setTextSize(20f);
			tvHeader.setTextColor(Color.WHITE);
			tvHeader.setGravity(Gravity.CENTER);
			tvHeader.setPadding(0, 8, 0, 8);
			tvHeader.setBackgroundColor(Color.DKGRAY);
			laytParent.addView(tvHeader, LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT);

			// Same pattern as the booking loop, reusing the counter variable; rows for the payment
			// section go below its header.
			for (intCounterTicket = 0; intCounterTicket < ticketPay.length; intCounterTicket++) {
				TextView tv = (TextView) inflater
						.inflate(R.layout.sr_item, null);
				tv.setText(ticketPay[intCounterTicket]);
				tv.setTag(ticketPayAns[intCounterTicket]);
				tv.setClickable(true);
				tv.setOnClickListener(this);
				laytParent.addView(tv);
			}

			// Called last because it looks up views from help_view, which setContentView has
			// already inflated by this point.
			setupViews();
		} catch (Exception e) {
			// The stack trace is printed into an in-memory string so it can be placed in the
			// dialog message and the email body.
			StringWriter writerStr = new StringWriter();
			PrintWriter myPrinter = new PrintWriter(writerStr);
			e.printStackTrace(myPrinter);
			// Puts together the OS release, brand and model, the network type from WebUtilities, a
			// fixed app code, and the date and version fields, then the full trace.
			String stackTraceStr = "\n Phone Details : "
					+ "\n\t Version :"
					+ Build.VERSION.RELEASE
					+ "\n\t Device Name : "
					+ Build.BRAND
					+ ":"
					+ Build.MODEL
					+ "\n"
					+ WebUtilities.getNetworkType(getApplicationContext())
					+ "\nApplication Details :" + " \n\t APP_CODE = MOBAND "
					+ "\n\t Filter : - " + strDatetime + " " + strVersionCode
					+ "\n Error Details :" + "\n\t" + writerStr.toString();
			showErrorDialog(stackTraceStr);
		}
	}

	/**
	 * Shows the report in a modal alert whose only button sends it by email and then closes the
	 * activity.
	 */
	void showErrorDialog(final String errorMessage) {
		// setCancelable(false) stops back-press dismissal, so the user leaves this dialog only
		// through its single button.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.strTitle))
				.setCancelable(false)
				.setMessage(errorMessage)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton("Send this Report",
						new DialogInterface.OnClickListener() {

							// The handler sends the report as plain text to a fixed address, with
							// a fixed subject, then finishes the activity.
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Send Email from here
								Intent emailIntent = new Intent(
										android.content.Intent.ACTION_SEND);
								// The "text/plain" type lets ACTION_SEND match email and other
								// text-sharing apps.
								emailIntent.setType("text/plain");
								// EXTRA_EMAIL expects a String array of recipients, hence the
								// one-element array.
								emailIntent.putExtra(
										android.content.Intent.EXTRA_EMAIL,
										new String[] { "moberror@tickethub.example" });
								emailIntent
										.putExtra(
												android.content.Intent.EXTRA_SUBJECT,
												"Starlight Theatres-Error Log");
								emailIntent.putExtra(
										android.content.Intent.EXTRA_TEXT, errorMessage);
								// createChooser lets the user pick the app that sends the report
								// instead of using a default handler.
								startActivity(Intent.createChooser(emailIntent,
										"Send Error..."));
								// finish runs right after the chooser is started, so this activity
								// closes whether or not the report is actually sent.
								finish();
							}

						}).show();
	}

	/**
	 * Only calls the superclass; no resources of its own are released here.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Sets up views that come from the help_view layout rather than the question list: the title
	 * area, the back button and the bottom tab bar.
	 */
	private void setupViews() {

		ImageView titleImage = (ImageView) findViewById(R.id.title_image);
		TextView titleText = (TextView) findViewById(R.id.title_label);
		View vwRegion = findViewById(R.id.lytRegion);
		Button btnBack = (Button) findViewById(R.id.btn_Back);

		// Shows the title image and hides the region selector and text label for this screen.
		titleImage.setVisibility(View.VISIBLE);
		vwRegion.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);

		// Back simply finishes, returning to whatever activity launched this one.
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Home, history and about are tab views in the layout that are also made clickable.
		View vwHome = findViewById(R.id.vwHome);
		View vwBkgHistory = findViewById(R.id.vwBKGHistory);
		View vwAbout = findViewById(R.id.vwAbout);

		// Home is handled the same way as Back: it finishes this activity instead of starting a
		// new one.
		vwHome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// About and history each get their own new BottomTabListener instance rather than a shared
		// one.
		vwAbout.setOnClickListener(new BottomTabListener());
		vwBkgHistory.setOnClickListener(new BottomTabListener());
	}

	/**
	 * Only question rows are registered with this listener, and each has a String answer as its
	 * tag, which is what the CharSequence cast below relies on.
	 */
	@Override
	public void onClick(View v) {
		// A new dialog is built on every tap, so no dialog state carries over between questions;
		// the no-title black theme makes it cover the screen.
		final Dialog m_HelpDialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar);
		m_HelpDialog.setContentView(R.layout.help_dialog);
		// The answer view's padding and background are set in code each time the dialog is built.
		TextView tv = (TextView) m_HelpDialog.findViewById(R.id.txthelpText);
		tv.setPadding(5, 5, 5, 5);
		tv.setBackgroundColor(Color.TRANSPARENT);

		// The close button dismisses only the dialog, leaving the question list in place.
		Button bt = (Button) m_HelpDialog.findViewById(R.id.help_close_button);
		bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				m_HelpDialog.dismiss();

			}
		});
		// The tag set in onCreate is the answer string, shown here as the dialog text.
		tv.setText((CharSequence) v.getTag());
		// Cancelable means the back key also dismisses the dialog, as the close button does.
		m_HelpDialog.setCancelable(true);

		m_HelpDialog.show();

	}
}
