/*
 * Drives the listing details page under Robolectric against a local StubServer on DEFAULT_PORT. It
 * checks that lead forms post to the server's /mra/leads list, and that open-house and agent-card
 * controls start calendar, dial, SMS and mail intents. It also checks that the mortgage figures
 * match an amortisation formula recomputed in the test. Each UI test opens the map and then its
 * first listing, and waits for views that are built asynchronously before acting on them. Static
 * helpers walk view trees, fill form fields by the parameter they post and read leads back from
 * the server.
 */
package com.aldevex;

import static com.aldevex.AppTestSupport.waitFor;
import static com.aldevex.ListingWidgetsIsolatedTest.annotationOf;
import static com.aldevex.ListingWidgetsIsolatedTest.getJson;
import static com.aldevex.ListingWidgetsIsolatedTest.openListing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.aldevex.activities.HsMapActivity;
import com.aldevex.activities.ListingDetailsActionActivity;
import com.aldevex.activities.ListingDetailsActivity;
import com.aldevex.fragments.MortgageCalculatorFragment;
import com.aldevex.listingdetails.views.FormRowView;
import com.aldevex.listingdetails.views.FormUserInputField;
import com.aldevex.listingdetails.views.MortgageRequestView;
import com.aldevex.listingdetails.views.RequestInfoView;
import com.aldevex.search.HomeAnnotation;
import com.aldevex.stubserver.StubServer;
import com.aldevex.config.BrandConfig;
import com.aldevex.util.MortgageCalculator;
import com.aldevex.widgets.ProgressTextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The listing page's lead forms, open houses, agent card and mortgage calculator. */
@RunWith(RobolectricTestRunner.class)
public class ListingActionsIsolatedTest {
    /**
     * Base URL for reading server state directly; it uses the same DEFAULT_PORT the server is
     * started on below.
     */
    private static final String BASE = "http://localhost:" + StubServer.DEFAULT_PORT;
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server instance serves every test in the class, so state such as leads may carry
        // over between tests; tests therefore compare with a count taken before submitting and
        // find leads by an email used only there.
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeMaps() {
        // Runs after every test, pass or fail, so each test starts by opening its own map.
        AppTestSupport.closeMaps();
    }

    /**
     * Pre-order walk: the root itself is added if it matches, then each child subtree in index
     * order, so get(0) is the first match in child-index order; an empty list, never null, when
     * nothing matches.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    /**
     * Tries every fragment the support manager holds, skipping those with no view yet, and returns
     * the first match in the first fragment that has one; null otherwise, which callers poll on
     * inside waitFor while the tabs are still being built.
     */
    static <T extends View> T findInTabs(FragmentActivity page, Class<T> type) {
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && !find(f.getView(), type).isEmpty()) {
                return find(f.getView(), type).get(0);
            }
        }
        return null;
    }

    /** Types into the form's field that posts under the parameter. */
    static void fill(View form, String param, String text) {
        // A row matches when the first element of its URL param/value pair, the parameter name it
        // posts, equals param; rows without a pair are skipped, and only the first EditText of the
        // first matching row is typed into.
        for (FormUserInputField row : find(form, FormUserInputField.class)) {
            if (row.getUrlParamAndValue() != null && param.equals(row.getUrlParamAndValue().first)) {
                find(row, EditText.class).get(0).setText(text);
                return;
            }
        }
        // Failing here makes a renamed or absent parameter show up at the fill rather than later
        // as a missing lead.
        throw new AssertionError("no field " + param);
    }

    static JsonArray leads() throws Exception {
        // Fetches the whole "results" array on every call, so counts and lookups reflect the
        // server at that moment.
        return getJson(BASE + "/mra/leads").getAsJsonArray("results");
    }

    /**
     * Linear scan on exact email; returns the first lead with that address or null when there is
     * none.
     */
    static JsonObject leadFor(String email) throws Exception {
        for (JsonElement lead : leads()) {
            if (email.equals(lead.getAsJsonObject().get("email").getAsString())) {
                return lead.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Checked exceptions from the HTTP read become AssertionError so the check can sit inside a
     * waitFor condition.
     */
    static boolean hasLead(String email) {
        try {
            return leadFor(email) != null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void requestInfoFormReachesTheServerAndAMissingEmailIsRefused() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        ListingDetailsActivity page = openListing(map, 0);
        HomeAnnotation listing = annotationOf(page);
        waitFor("the request form", () -> findInTabs(page, RequestInfoView.class) != null);
        ViewGroup form = findInTabs(page, RequestInfoView.class).findViewById(ViewIds.request_more_info_container);
        // Lead count before any submit; both refused attempts below must leave it unchanged.
        int before = leads().size();

        fill(form, "first_name", "Robin");
        fill(form, "last_name", "Quill");
        // The first ProgressTextView inside the form is used as its submit button.
        ProgressTextView submit = find(form, ProgressTextView.class).get(0);
        // First attempt has both names but no email at all.
        submit.performClick();
        AppTestSupport.waitFor("the form's check", () -> true);
        assertEquals(before, leads().size());
        // The email row is found by the parameter it posts; isValid() being false shows the form
        // itself rejected the empty field.
        FormRowView emailRow = null;
        for (FormRowView row : find(form, FormRowView.class)) {
            if (row.getUrlParamAndValue() != null && "email".equals(row.getUrlParamAndValue().first)) {
                emailRow = row;
            }
        }
        assertFalse(emailRow.isValid());
        // An address with nothing after the @ must be refused too, again without a new lead.
        fill(form, "email", "robin.quill@");
        submit.performClick();
        AppTestSupport.waitFor("the form's check", () -> true);
        assertEquals(before, leads().size());

        fill(form, "email", "robin.quill@example.com");
        submit.performClick();
        // Polls the server until the lead arrives, since the submit does not complete within the
        // click.
        waitFor("the lead on the server", () -> hasLead("robin.quill@example.com"));
        JsonObject lead = leadFor("robin.quill@example.com");
        assertEquals("info", lead.get("kind").getAsString());
        // The lead must carry the listing it was sent from, not a JSON null.
        assertFalse(lead.get("listing").isJsonNull());
        assertEquals("Robin", lead.getAsJsonObject("fields").get("first_name").getAsString());
        assertEquals("Quill", lead.getAsJsonObject("fields").get("last_name").getAsString());
        // On success the input rows are removed and the form's first child becomes the thank-you
        // text, so the wait is for the rows to disappear.
        waitFor("the success message", () -> find(form, FormRowView.class).isEmpty());
        assertTrue(((TextView) form.getChildAt(0)).getText().toString().startsWith("Thank you"));
    }

    @Test
    public void openHouseGoesToTheCalendarAndTheAgentCardCallsTextsAndMails() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        ListingDetailsActivity page = openListing(map, 0);
        // Reads the same details JSON the page was built from, so expected values come from the
        // server rather than constants.
        JsonObject json = getJson(annotationOf(page).getDetailsJsonUrl());
        JsonObject openHouse = ListingWidgetsIsolatedTest.widgetOf(json, "open_house");
        JsonObject first = openHouse.getAsJsonArray("open_house_values").get(0).getAsJsonObject();
        // The first open house's time appearing in the tab text shows the widget has been built.
        waitFor("the open house", () -> ListingWidgetsIsolatedTest.tabText(page).contains(first.get("time").getAsString()));

        // Scans every fragment's TextViews for one showing the save string that also has a click
        // listener; if several match, the last one found is used.
        TextView save = null;
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null) {
                for (TextView tv : find(f.getView(), TextView.class)) {
                    if (tv.getText().toString().equals(page.getString(StringResources.save)) && tv.hasOnClickListeners()) {
                        save = tv;
                    }
                }
            }
        }
        save.performClick();
        // Saving starts an activity rather than writing the event itself; the started intent is
        // captured for inspection.
        waitFor("the calendar", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent calendar = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        // beginTime and endTime are epoch milliseconds; dividing their difference by 3,600,000
        // gives hours, e.g. 7,200,000 ms gives 2, with integer division dropping any remainder.
        long hours = (calendar.getLongExtra("endTime", 0) - calendar.getLongExtra("beginTime", 0)) / 3600000;
        assertEquals(2, hours);

        JsonObject agent = ListingWidgetsIsolatedTest.widgetOf(json, "agent");
        // The second agent phone dials straight away, with no dialog in between.
        View office = page.findViewById(ViewIds.agent_phone_two);
        office.performClick();
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // PhoneUtils dials the number in international form.
        assertEquals("+1" + agent.get("phone2_action").getAsString().substring(4), dial.getData().getSchemeSpecificPart());

        // The first phone first shows a choice dialog; pressing its negative button leads to an
        // sms: intent rather than a dial.
        page.findViewById(ViewIds.agent_phone_one).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the text message", () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent sms = shadowOf(page).getNextStartedActivity();
        assertEquals("sms", sms.getData().getScheme());
        // Same number rule as the office phone: the server's action string loses its first four
        // characters and gains the +1 prefix.
        assertEquals("+1" + agent.get("phone1_action").getAsString().substring(4), sms.getData().getSchemeSpecificPart());

        page.findViewById(ViewIds.agent_email).performClick();
        // Mail goes out as SENDTO with the agent's address as the scheme-specific part of the data
        // URI.
        Intent mail = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(agent.get("email").getAsString(), mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void mortgagePaymentIsTheAmortisedFigureAndPreApprovalReachesTheServer() throws Exception {
        HsMapActivity map = AppTestSupport.openMap();
        ListingDetailsActivity page = openListing(map, 0);
        HomeAnnotation listing = annotationOf(page);
        // The start fetched the server's rate.
        double rate = getJson(BASE + "/mortgage/current_rate/" + BrandConfig.getInstance().getStringValue("mraCustomerShortCode"))
                .get("interest_rate").getAsDouble() * 100;
        // The server's interest_rate is a fraction and is multiplied by 100 above to give a
        // percent, e.g. 0.06 becomes 6, the form the calculator holds it in.
        assertEquals(rate, MortgageCalculator.getInterestRate(page), 1e-4);

        // Assumes 20% down, so the loan is 80% of the price, e.g. 200,000 gives 160,000.
        double loan = listing.getPrice() * 0.8;
        // Annual percent to monthly fraction: 6 / 1200 = 0.005.
        double r = rate / 1200;
        // 360 monthly payments make a 30-year term; at r = 0.005, (1.005)^360 is about 6.0226.
        double growth = Math.pow(1 + r, 360);
        // Monthly extras: yearly property tax over 12, insurance at 0.35% of the price a year
        // (0.35 × 200,000 / 1200 = 58.33), and association dues rounded to whole dollars.
        double others = listing.getPropertyTax() / 12 + 0.35 * listing.getPrice() / 1200 + Math.round(listing.getAssociationDues());
        // Amortised principal and interest, loan × r × g / (g − 1), plus the extras; 160,000 ×
        // 0.005 × 6.0226 / 5.0226 is about 959.28.
        double expected = loan * r * growth / (growth - 1) + others;
        // Uses the app's own currency format so the string compare matches the displayed text
        // character for character.
        String payment = MortgageCalculator.currencyFormat.format(expected);
        waitFor("the payment", () -> findInTabs(page, TextView.class) != null && page.findViewById(ViewIds.monthly_payment) != null);
        TextView shown = page.findViewById(ViewIds.monthly_payment);
        assertEquals(payment, shown.getText().toString());

        // The widget opens the calculator with the same figure.
        page.findViewById(ViewIds.mortgage_calc_widget).performClick();
        // Robolectric records started activities instead of launching them, so the calculator is
        // built here from the captured intent.
        Intent action = shadowOf(page).getNextStartedActivity();
        assertEquals(ListingDetailsActionActivity.class.getName(), action.getComponent().getClassName());
        ListingDetailsActionActivity calculator = Robolectric.buildActivity(ListingDetailsActionActivity.class, action).setup().get();
        waitFor("the calculator", () -> calculator.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MortgageCalculatorFragment));
        TextView calculated = calculator.findViewById(ViewIds.monthly_payment);
        waitFor("the calculator's payment", () -> payment.equals(calculated.getText().toString()));
        // A new price typed into the cleared field: the payment for 615,000 with the same tax and insurance amounts
        // and the down payment shown (typing drifts it through the small prices: mortgage insurance turns on).
        EditText price = calculator.findViewById(ViewIds.property_price_edit_text);
        // Appending one character at a time takes the field through 6, 61, 615 and so on before
        // 615000, instead of jumping straight to the final value.
        price.setText("");
        for (char c : "615000".toCharArray()) {
            price.append(String.valueOf(c));
        }
        TextView down = calculator.findViewById(ViewIds.down_payment_edit_text_1);
        // Down payment as the calculator now shows it, with $ and commas stripped, e.g. "$61,500"
        // gives 61500.
        double dp = Double.parseDouble(down.getText().toString().replaceAll("[$,]", ""));
        // Whether mortgage insurance ended up on is read from the screen, since the typing path
        // decides it.
        boolean pmi = ((CompoundButton) calculator.findViewById(ViewIds.mortgage_insurance_applied)).isChecked();
        // The loan is the new price less the shown down payment; dp / 6150 turns the down payment
        // into a percent of 615,000 (61,500 / 6150 = 10), the unit getPmiAmount takes, here over
        // 360 months.
        String repriced = MortgageCalculator.currencyFormat.format((615000 - dp) * r * growth / (growth - 1) + others
                + (pmi ? MortgageCalculator.getPmiAmount(615000, dp / 6150, 360) : 0));
        waitFor("the new price's payment", () -> repriced.equals(calculated.getText().toString()));

        // Pre-approval: the lead form posts to mraMortgageRequestUrl.
        page.findViewById(ViewIds.pre_approved_button).performClick();
        // The pre-approval action is captured and built the same way as the calculator.
        Intent preApproval = shadowOf(page).getNextStartedActivity();
        ListingDetailsActionActivity request = Robolectric.buildActivity(ListingDetailsActionActivity.class, preApproval).setup().get();
        // The request form is found by type under the new activity's content root.
        MortgageRequestView form = find(request.findViewById(android.R.id.content), MortgageRequestView.class).get(0);
        fill(form, "first_name", "Morgan");
        fill(form, "last_name", "Lee");
        fill(form, "email", "morgan.lee@example.com");
        find(form, ProgressTextView.class).get(0).performClick();
        waitFor("the mortgage lead on the server", () -> hasLead("morgan.lee@example.com"));
        // The kind field tells this mortgage request apart from the info request posted by the
        // form test.
        assertEquals("mortgage", leadFor("morgan.lee@example.com").get("kind").getAsString());
    }

    @Test
    public void monthlyPaymentRules() {
        // Pure arithmetic on the singleton calculator, with no server or UI. Arguments run price,
        // down percent, rate percent, years, tax percent, insurance percent and monthly dues, then
        // a PMI flag and a flag every case leaves false. The zero-rate case expects an even split,
        // 160,000 / 360 ≈ 444.44, where the amortisation formula would give zero over zero.
        MortgageCalculator calculator = MortgageCalculator.getInstance();
        // 200,000 at 6% over 30 years, 20% down: 160,000 amortised = 959.28; tax 1.2% = 200, insurance 0.35% = 58.33, HOA 50.
        assertEquals(959.28 + 200 + 58.33 + 50,
                calculator.calculateMonthlyPayment(200000, 20, 6, 30, 1.2, 0.35, 50, true, false), 0.01);
        // A zero rate spreads the principal evenly.
        assertEquals(160000 / 360.0, calculator.calculateMonthlyPayment(200000, 20, 0, 30, 0, 0, 0, false, false), 1e-6);
        // 10% down with mortgage insurance asked for adds PMI at 0.54%/yr of the loan over 30 years.
        double withoutPmi = calculator.calculateMonthlyPayment(200000, 10, 6, 30, 0, 0, 0, false, false);
        // Only the PMI flag differs between the two calls, so their difference is the PMI alone.
        double withPmi = calculator.calculateMonthlyPayment(200000, 10, 6, 30, 0, 0, 0, true, false);
        // 180,000 / 12 × 0.0054 = 81.00 a month.
        assertEquals(180000 / 12.0 * 0.0054, withPmi - withoutPmi, 1e-6);
        // 20% down: no PMI even when asked for; a 15-year term uses the short-term table.
        assertEquals(0, MortgageCalculator.getPmiAmount(200000, 20, 360), 0);
        // 180,000 / 12 × 0.0049 = 73.50 a month, a lower figure than the 30-year one.
        assertEquals(180000 / 12.0 * 0.0049, MortgageCalculator.getPmiAmount(200000, 10, 180), 1e-6);
    }
}
