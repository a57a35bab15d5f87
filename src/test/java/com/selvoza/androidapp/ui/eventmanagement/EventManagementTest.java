/*
 * Runs the Event Management screens for Spring Concert after logging in as boxoffice: the user
 * report with its totals and PDF, the event summary, and the Notify Guests web page. _open logs
 * in, opens the event and its Event menu, and taps the named entry. The tests then wait for data
 * loaded in the background before reading views through _text.
 */
package com.selvoza.androidapp.ui.eventmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvoza.androidapp.MainActivity;
import com.selvoza.androidapp.R;
import com.selvoza.androidapp.Screens;
import com.selvoza.androidapp.ui.sell.SellFragment;
import com.selvoza.androidapp.ui.sell.SellFragmentTest;
import com.selvoza.androidapp.ui.sell.SellPage;

import java.util.Calendar;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EventManagementTest {

    @Test
    public void userReportTotalsForTheRangeAndItsPdfShown() throws Exception {
        // A cash sale of one Water and one T-Shirt today: $23.00 and 8% tax.
        try (var sell = SellFragmentTest.open("Spring Concert", 0, "Sell Products")) {
            // The sale is made before the report so that today's totals include it.
            SellFragment f = (SellFragment) Screens.shown(sell.get());
            SellPage page = new SellPage(f);
            page.add("water", 1);
            page.add("shirt", 1);
            f.requireView().findViewById(R.id.btn_cash).performClick();
            f.requireView().findViewById(R.id.btn_total).performClick();
            // The sale is completed before the try block closes the selling activity.
            SellFragmentTest.process(f, page);
        }
        try (var screen = _open("User Report")) {
            MainActivity main = screen.get();
            UserReportFragment report = (UserReportFragment) Screens.shown(main);
            TextView total = report.requireView().findViewById(R.id.tv_total_sales);
            Screens.await(() -> total.isShown());
            assertEquals("$0.00", _text(report, R.id.tv_ticket_cash_sales));
            // $23.00 with 8% tax gives 23.00 × 1.08 = $24.84, all of it in product cash sales
            // since no ticket was sold.
            assertEquals("$24.84", _text(report, R.id.tv_product_cash_sales));
            assertEquals("$24.84", total.getText().toString());

            // The start date picked back to yesterday takes in boxoffice's two orders of yesterday too.
            report.requireView().findViewById(R.id.edt_start_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar yesterday = Calendar.getInstance();
            yesterday.add(Calendar.DAY_OF_MONTH, -1);
            // Calendar months are zero-based, as updateDate expects, so the fields are passed
            // straight through.
            picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.await(() -> total.isShown());
            assertEquals("$53.00", _text(report, R.id.tv_ticket_cash_sales));
            assertEquals("$61.50", _text(report, R.id.tv_ticket_credit_sales));
            assertEquals("$21.60", _text(report, R.id.tv_product_credit_sales));
            // The total adds the four categories: 53.00 + 61.50 + 21.60 + 24.84 = 160.94, with
            // today's product cash sale still included.
            assertEquals("$160.94", total.getText().toString());

            shadowOf(main).clickMenuItem(R.id.mnu_download);
            // The PDF is shown inside a dialog fragment, so _pdfPage searches two child fragment
            // managers deep.
            Screens.await(() -> _pdfPage(report) != null);
            PdfDisplayFragment pdf = _pdfPage(report);
            ImageView page = pdf.requireView().findViewById(R.id.pdfImageView);
            Screens.await(() -> page.getDrawable() != null);
            assertEquals(792, ((BitmapDrawable) page.getDrawable()).getBitmap().getHeight());
            assertEquals("Page 1 of 1", _text(pdf, R.id.tv_pagination));
            assertNull(ShadowToast.getTextOfLatestToast());

            // the activity made again (a configuration change) with the PDF open: the dialog closes
            screen.recreate();
            Screens.await(() -> true);
            Fragment again = Screens.shown(screen.get());
            // After recreation the shown fragment is again the report and it holds no child
            // fragments, so the PDF dialog did not come back.
            assertTrue(again instanceof UserReportFragment && again.getChildFragmentManager().getFragments().isEmpty());
        }
    }

    @Test
    public void eventSummaryCountsTheEventsTickets() throws Exception {
        try (var screen = _open("Event Summary")) {
            Fragment summary = Screens.shown(screen.get());
            // The capacity view shows "-" until the summary arrives, so the wait keys on it
            // changing.
            Screens.await(() -> !_text(summary, R.id.tv_event_capacity).equals("-")); // the summary comes in the background
            assertEquals("4", _text(summary, R.id.tv_ticket_issued));
            assertEquals("1", _text(summary, R.id.tv_scanned_in));
            // Attendance is scanned over issued: 1 of 4 gives 25%.
            assertEquals("25%", _text(summary, R.id.tv_attendance));
            assertEquals("200", _text(summary, R.id.tv_event_capacity));
        }
    }

    @Test
    public void notificationFromNotifyGuestsReachesTheGuests() throws Exception {
        try (var screen = _open("Notify Guests")) {
            Fragment notify = Screens.shown(screen.get());
            WebView page = notify.requireView().findViewById(R.id.wv_content);
            // The fragment loads a URL into the WebView; the test waits until one is recorded,
            // then fetches it itself.
            Screens.await(() -> shadowOf(page).getLastLoadedUrl() != null);
            String url = shadowOf(page).getLastLoadedUrl();

            // The page as the WebView gets it with the app's cookie, then its form's post.
            String form = _fetch(url, null);
            assertTrue(form, form.contains("Notify guests of Spring Concert"));
            // Posting the form to the same URL is expected to send the message to the event's
            // three guests.
            String sent = _fetch(url, new FormBody.Builder().add("subject", "Doors").add("message", "Doors open at 7").build());
            assertTrue(sent, sent.contains("sent to 3 guest(s): ann.lee@mail.example, bo.chen@mail.example, cy.diaz@mail.example"));
        }
    }

    /** Logs in as boxoffice, opens Spring Concert's Event Management and taps the given item. */
    private static ActivityController<MainActivity> _open(String item) throws Exception {
        Screens.logIn("boxoffice", "box-pass-1");
        ActivityController<MainActivity> screen = Screens.openEvent("Spring Concert");
        MainActivity main = screen.get();
        Screens.tapMenu(main, "Event");
        ListView list = main.findViewById(R.id.lv_event_menu);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row whose text equals the item is clicked; with no match nothing is clicked and
            // the caller's later checks fail.
            if (item.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        }
        Screens.await(() -> true);
        return screen;
    }

    private static PdfDisplayFragment _pdfPage(Fragment report) {
        for (Fragment dialog : report.getChildFragmentManager().getFragments()) {
            for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
                // Only a PdfDisplayFragment whose view exists counts, so the caller's wait ends
                // once the page view has been created.
                if (f instanceof PdfDisplayFragment && f.getView() != null) return (PdfDisplayFragment) f;
            }
        }
        return null;
    }

    private static String _text(Fragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    private static String _fetch(String url, FormBody form) throws Exception {
        Request.Builder request = new Request.Builder().url(url).header("Cookie", CookieManager.getInstance().getCookie(url));
        try (Response response = new OkHttpClient().newCall((form == null ? request : request.post(form)).build()).execute()) {
            // The status code is put in front of the body so that a failed assertion's message
            // shows both.
            return response.code() + " " + response.body().string();
        }
    }
}
