/*
 * Keeps mortgage inputs (price, down payment as a percent or an amount, rate, term, tax,
 * insurance, HOA) in the private "APP_PREFS" preferences. It maps those values to and from integer
 * tier indices, and computes a monthly payment: principal and interest, plus tax, insurance, HOA
 * and optional PMI. A lazily created singleton holds the bi-weekly flag, and defaultLoanTerm,
 * getBiWeeklyTermOffset, adjustedValue and the payment math all read it. fetchCurrentInterestRate
 * must run off the main thread and caches a market rate. getInterestRate falls back to the stored
 * "currentInterestRate" value, or to 5 when that key is absent.
 */
package com.aldevex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.aldevex.BaseApplication;
import com.aldevex.apis.mlsapi.MlsApiService;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.search.HomeAnnotation;

import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Provides some constants and algorithms to calculate monthly payments for mortgages.
 *
 */
public final class MortgageCalculator {

    /**
     * The quoted '%' is a literal suffix, so values are not multiplied by 100: 5.25 formats as
     * "5.25%" here and as "5.3%" with one decimal.
     */
    public static final DecimalFormat percentFormatOneDecimal = new DecimalFormat("##0.0'%'");
    public static final DecimalFormat percentFormatTwoDecimals = new DecimalFormat("##0.00'%'");
    public static final DecimalFormat percentFormatThreeDecimals = new DecimalFormat("##0.000'%'");
    /**
     * Whole dollars with grouping, so 250000 formats as "$250,000".
     */
    public static final DecimalFormat currencyFormat = new DecimalFormat("$###,##0");
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static MortgageCalculator instance;
    private boolean biWeekly = false;
    /**
     * Set to 2 when bi-weekly and 12 otherwise. calculateMonthlyPayment uses it to turn the annual
     * rate into a per-month rate.
     */
    private int paymentsPerYear;

    private MortgageCalculator() {
        // The flag is read once here, so a later change in CountryUtil.isCanada() has no effect on
        // the existing instance.
        biWeekly = CountryUtil.isCanada();
        if (biWeekly) {
            paymentsPerYear = 2;
        } else {
            paymentsPerYear = 12;
        }
    }

    public static boolean matchesPriceTier(int listPrice, int i) {
        return i == priceToIndex(listPrice);
    }

    /**
     * Eighth-of-a-percent steps, clamped to 0..80 (0% to 10%). For example, 6.3 / 0.125 = 50.4
     * rounds to 50, and indexToEighthPercent(50) gives back 6.25.
     */
    public static int interestRateToIndex(double interestRate) {
        if (interestRate < 0) {
            interestRate = 0;
        }
        return (int)Math.min(80L, Math.round(interestRate / 0.125));
    }

    /**
     * Steps of 0.05, clamped to 0..100 (0 to 5). For example, 1.23 / 0.05 = 24.6 rounds to 25,
     * which indexToInsuranceRate maps back to 1.25.
     */
    public static int insuranceRateToIndex(double rate) {
        if (rate < 0) {
            rate = 0;
        }
        return (int)Math.min(100L, Math.round(rate / 0.05));
    }

    /**
     * Default for getLoanTerm when no term is stored: 25 years in bi-weekly mode, 30 otherwise.
     */
    private static int defaultLoanTerm() {
        if (MortgageCalculator.getInstance().isBiWeekly()) {
            return 25;
        } else {
            return 30;
        }
    }

    /**
     * Values are stored as floats, so the returned double carries only float precision. When
     * nothing is stored, the result is 0.
     */
    public static double getHomeOwnersInsurance(Context context) {
        return getPrefs(context).getFloat("homeOwnersInsurance", 0);
    }

    public static double getInterestRate(Context context) {
        // With no saved rate, this uses the cached market rate, or 5 when none was fetched.
        return getPrefs(context).getFloat("interestRate", (float)getCurrentInterestRate(context));
    }

    public static MortgageCalculator getInstance() {
        if (instance == null) {
            instance = new MortgageCalculator();
        }
        return instance;
    }

    public static int getPropertyPrice(Context context) {
        return getPrefs(context).getInt("propertyPrice", getDefaultPropertyPrice());
    }

    public static double getPropertyTax(Context context) {
        return getPrefs(context).getFloat("propertyTax", 0);
    }

    public boolean isBiWeekly() {
        return biWeekly;
    }

    /**
     * Half-percent steps up to 20% (indices 0..40), then whole-percent steps above that, clamped
     * at 70 (50%). For example, 25 gives 25 - 20 + 40 = 45, and indexToInterestRate(45) returns
     * 25.
     */
    public static int rateToIndex(double interestRate) {
        if (interestRate < 0) {
            interestRate = 0;
        }
        if (interestRate <= 20) {
            return (int)Math.round(interestRate / 0.5);
        } else {
            return (int)Math.min(70L, Math.round((interestRate - 20.0) + 40.0));
        }
    }

    public static int shortRateToIndex(double rate) {
        if (rate < 0) {
            rate = 0;
        }
        // Steps of 0.05, clamped to 0..40, which covers rates from 0 to 2.
        return (int)Math.min(40L, Math.round(rate / 0.05));
    }

    public static boolean matchesInterestRateIndex(double a, int i) {
        // The matches* helpers report whether index i is the tier that the value rounds into,
        // using the matching *ToIndex method.
        return i == interestRateToIndex(a);
    }

    public static boolean matchesInsuranceIndex(double a, int i) {
        return i == insuranceRateToIndex(a);
    }

    public static int getHoaDues(Context context) { return getPrefs(context).getInt("hoaDues", 0); }

    public static int getBiWeeklyTermOffset() {
        // Returns 5 in bi-weekly mode and 0 otherwise.
        if (MortgageCalculator.getInstance().isBiWeekly()) {
            return 5;
        }
        return 0;
    }

    public static boolean matchesRateIndex(double rate, int i) {
        return i == shortRateToIndex(rate);
    }

    public static void setPropertyPrice(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("propertyPrice", value);
        // apply() writes asynchronously, but a later get on the same preferences already sees the
        // new value.
        editor.apply();
    }

    public static double getDownPayment(Context context) {
        // Defaults to 20 percent. Because setDownPaymentAmount removes this key, the default also
        // returns once an amount has been set.
        return getPrefs(context).getFloat("downPayment", (float)defaultDownPaymentPercent());
    }

    public static boolean matchesRateTier(double va, int i) {
        return i == rateToIndex(va);
    }

    public static void setDownPayment(Context context, float value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putFloat("downPayment", value);
        // Only one form of the down payment is kept: a percent clears the amount, and
        // setDownPaymentAmount clears the percent.
        editor.remove("downPaymentAmount");
        editor.apply();
    }

    // returns 0 - 210, both are inclusive
    public static int priceToIndex(int listPrice) {
        // The tiers are 2000 steps up to 100k (0..50), 5000 steps up to 600k (50..150), 10000
        // steps up to 1M (150..190), and 50000 steps beyond, clamped at 210, which is 2M. Integer
        // division floors within a tier. For example, 352000 gives 250 + 50 = 100, and
        // indexToPropertyPrice(100) = 350000.
        int priceTierIndex = 0;
        if (listPrice < 0) {
            listPrice = 0;
        }
        if (listPrice <= 100000) {
            priceTierIndex = listPrice / 2000;
        } else if (listPrice <= 600000) {
            priceTierIndex = (listPrice - 100000) / 5000 + 50;
        } else if (listPrice <= 1000000) {
            priceTierIndex = (listPrice - 600000) / 10000 + 150;
        } else {
            priceTierIndex = Math.min(210, (listPrice - 1000000) / 50000 + 190);
        }
        return priceTierIndex;
    }

    // returns 0 - 66 (67 items), both are inclusive
    public static int amountToIndex(int downPaymentAmount) {
        // Steps of 25 up to 1000 (0..40), 100 up to 2000 (40..50), then 500, clamped at 66, which
        // is 10000. For example, 1550 gives 5 + 40 = 45, which indexToAmount maps back to 1500.
        int downPaymentAmountIndex = 0;
        if (downPaymentAmount < 0) {
            downPaymentAmount = 0;
        }
        if (downPaymentAmount <= 1000) {
            downPaymentAmountIndex = downPaymentAmount / 25;
        } else if (downPaymentAmount <= 2000) {
            downPaymentAmountIndex = (downPaymentAmount - 1000) / 100 + 40;
        } else {
            downPaymentAmountIndex = Math.min(66, (downPaymentAmount - 2000) / 500 + 50);
        }
        return downPaymentAmountIndex;
    }

    // returns -1 if amount not set.
    public static double getDownPaymentAmount(Context context) {
        // The -1 sentinel also appears after setDownPayment, because that method removes this key.
        return getPrefs(context).getFloat("downPaymentAmount", -1);
    }

    public static void setPropertyTax(Context context, double value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putFloat("propertyTax", (float)value);
        editor.apply();
    }

    public static boolean matchesAmountIndex(int a, int i) {
        return i == amountToIndex(a);
    }

    public static void setInterestRate(Context context, double value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putFloat("interestRate", (float)value);
        editor.apply();
    }

    public static int getLoanTerm(Context context) {
        return getPrefs(context).getInt("loanTerm", defaultLoanTerm());
    }

    public static void setDownPaymentAmount(Context context, float value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putFloat("downPaymentAmount", value);
        editor.remove("downPayment");
        editor.apply();
    }

    public static void setLoanTerm(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("loanTerm", value);
        editor.apply();
    }

    public static double getAnnotationRate(HomeAnnotation marker) {
        double rate = 1.15;
        double propertyTax = marker.getPropertyTax();
        if (propertyTax != 0.0) {
            // This is the annual tax as a percent of the price. For example, 3000 on 300000 gives
            // 1.0, and calculateMonthlyPayment later turns that into 3000 / 12 = 250 per month.
            rate = (propertyTax / marker.getPrice()) * 100;
        } else {
            // A marker with no tax figure falls back to 1.15 percent.
            rate = MortgageCalculator.getDefaultPriceFactor();
        }
        return rate;
    }

    public static void setHomeOwnersInsurance(Context context, double value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putFloat("homeOwnersInsurance", (float)value);
        editor.apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        // All of these settings live in one private preferences file shared by every getter and
        // setter here.
        return context.getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    }

    public static int getAnnotationHoa(HomeAnnotation marker) {
        // Association dues are rounded to whole dollars, so 149.5 becomes 150.
        return (int)Math.round(marker.getAssociationDues());
    }

    public static void setHoaDues(Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt("hoaDues", value);
        editor.apply();
    }

    public static void fetchCurrentInterestRate() {
        // The lookup goes to MlsApiService, so this guard throws on the main thread instead of
        // doing that work there.
        boolean isUiThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
        if (isUiThread) {
            throw new RuntimeException("getCurrentInterestRate must be called from a background thread");
        }
        SharedPreferences prefs = BaseApplication.getPreferences();
        // Once a rate is cached it is never refetched while the key stays stored.
        if (prefs.contains("currentInterestRate")) {
            return;
        }
        try {
            MlsApiService form = MlsApiService.getInstance();
            double currentInterestRate = form.getMortgageRate();
            // Non-positive results are ignored. The value is multiplied by 100 before storing, so
            // 0.065 is stored as 6.5.
            if (currentInterestRate > 0) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat("currentInterestRate", (float) (currentInterestRate * 100));
                editor.apply();
            }
        } catch (AldeVexException ex) {
            // If we couldn't fetch the current interest rate, not big deal
            // we'll just use the default
        } catch (IOException e) {
        }
        catch (IllegalStateException ex) {}
    }

    /**
     * Returns the loan amount, price × (1 − pct/100). In bi-weekly mode, when the discount is
     * requested, it is raised by 3.6%, 2.4% or 1.8% for down payments below 10%, 15% or 20%, and
     * not raised from 20% up. For example, 400000 with 5% down gives 380000 × 1.036 = 393680.
     */
    private static double adjustedValue(double value, double pct, boolean biWeeklyDiscount) {
        double biWeeklyDiscountPercent = 0;
        if (MortgageCalculator.getInstance().isBiWeekly() && biWeeklyDiscount) {
            if (pct < 10) {
                biWeeklyDiscountPercent = 3.6;
            } else if (pct < 15) {
                biWeeklyDiscountPercent = 2.4;
            } else if (pct < 20) {
                biWeeklyDiscountPercent = 1.8;
            }
        }

        double adjustedValue = value * (1 - pct / 100) * (biWeeklyDiscountPercent / 100 + 1);
        return adjustedValue;
    }

    private static double getCurrentInterestRate(Context context) {
        return getPrefs(context).getFloat("currentInterestRate", 5); // Default value if fetch fails
    }

    public static double getPmiAmount(double value, double pct, int months) {
        // The loan-to-value ratio is a fraction, not a percent. The 0.800001 cutoff lets exactly
        // 20% down (0.8) go without PMI.
        double ltvPct = loanToValue(value, pct);

        if (ltvPct < 0.800001) {
            return 0;
        }

        double pmiPct = .0115;

        // Terms over 300 months use the higher bands, and past 0.95 LTV they keep 0.0115. For
        // example, 300000 with 10% down over 360 months gives LTV 0.9 and rate 0.0054, so 270000 /
        // 12 × 0.0054 = 121.5 per month.
        if (months > 300) {
            if (ltvPct <= 0.85) {
                pmiPct = .0035;
            } else if (ltvPct <= 0.90) {
                pmiPct = .0054;
            } else if (ltvPct <= 0.95) {
                pmiPct = .0072;
            }

        } else {
            if (ltvPct <= 0.85) {
                pmiPct = .003;
            } else if (ltvPct <= 0.90) {
                pmiPct = .0049;
            } else if (ltvPct <= 0.95) {
                pmiPct = .0067;
            } else {
                pmiPct = .011;
            }
        }

        // PMI is charged on the plain loan amount: passing false skips the bi-weekly increase.
        double adjustedValue = adjustedValue(value, pct, false);
        double pmi = (adjustedValue / 12) * pmiPct;

        return pmi;
    }

    public double calculatePayment(HomeAnnotation annotation) {
        // Price, tax and HOA come from the annotation, while down payment, rate and term come from
        // saved settings. The insurance rate passed is getDefaultDownPaymentRate() (0.35). Both
        // flags are false, so no PMI is added here.
        return calculateMonthlyPayment(annotation.getPrice(), getDownPayment(BaseApplication.getApp()), getInterestRate(BaseApplication.getApp()), getLoanTerm(BaseApplication.getApp()), getAnnotationRate(annotation), getDefaultDownPaymentRate(), getAnnotationHoa(annotation), false, false);
    }

    /**
     * loanTermYears is in years; yearsToMonths turns it into the payment count. Tax and
     * insurance rates are annual percents of the full price, split monthly through the factor of
     * 1200.
     */
    public double calculateMonthlyPayment(double propertyValue, double downPaymentPercent, double apr, int loanTermYears, double propertyTaxRate, double homeOwnersInsuranceRate, int hoa, boolean abov20, boolean biWeeklyDiscount) {
        // Keeps the full price for tax, insurance and PMI, while principal and interest use the
        // loan amount from adjustedValue.
        double originalPrice = propertyValue;

        propertyValue = adjustedValue(originalPrice, downPaymentPercent, biWeeklyDiscount);
        double effectiveRate = paymentsPerYear / 12.0;
        // With 12 payments a year this is apr/1200, so 6 gives 0.005. With 2, it is (1 +
        // apr/200)^(1/6) − 1, a semiannually compounded rate spread over months.
        double r = Math.pow((1 + (apr / 100 / paymentsPerYear)), effectiveRate) - 1;

        int n = yearsToMonths(loanTermYears);

        double payment = (propertyValue);
        if (r > 0) {
            // For example, 240000 at r = 0.005 over n = 360 gives about 1438.92. A zero rate skips
            // this formula and splits the principal evenly over n.
            payment = (r * propertyValue * Math.pow((1 + r), n));
            payment = payment / (Math.pow((1 + r), n) - 1);
        } else {
            payment = payment / n;
        }

        // The term in months picks the PMI band: more than 300 months uses the higher rates.
        double pmiAmount = getPmiAmount(originalPrice, downPaymentPercent, n);

        // PMI is only added when requested, and never for bi-weekly mortgages
        if (!abov20 || biWeekly) {
            pmiAmount = 0;
        }

        // PI = (L * r * ((1 + r) ^ n)) / (((1 + r) ^ n) - 1)

        double pmPayment = payment;

        // Tax and insurance are annual percents of the full price divided by 1200. HOA is added as
        // a monthly amount. For example, 1.15 on 300000 adds 287.5.
        pmPayment = pmPayment + ((propertyTaxRate * originalPrice) / getPercentScaleFactor()) + ((homeOwnersInsuranceRate * originalPrice) / getPercentScaleFactor()) + hoa + pmiAmount;

        return pmPayment;
    }

    private static double loanToValue(double originalPrice, double downPaymentPercent) {
        // Returns a fraction: 300000 with 20% down gives 240000 / 300000 = 0.8.
        double downPaymentAmount = originalPrice * (downPaymentPercent / 100);
        double loanAmount = originalPrice - downPaymentAmount;
        double loanToValuePercent = loanAmount / originalPrice;
        return loanToValuePercent;
    }

    public static double indexToInterestRate(int interestRateIndex) {
        // Inverse of rateToIndex: indices up to 40 are half percents, and above that each index
        // adds one percent past 20.
        if (interestRateIndex < 41) {
            return interestRateIndex * 0.5;
        } else {
            return (interestRateIndex - 40) + 20;
        }
    }

    private static int defaultDownPaymentPercent() {
        return 20;
    }

    public static int indexToAmount(int amountIndex) {
        int downPaymentAmount = 0;
        // Inverse of amountToIndex. Each value returned is the lower bound of its tier.
        if (amountIndex < 41) {
            downPaymentAmount = amountIndex * 25;
        } else if (amountIndex < 51) {
            downPaymentAmount = ((amountIndex - 40) * 100) + 1000;
        } else {
            downPaymentAmount = ((amountIndex - 50) * 500) + 2000;
        }
        return downPaymentAmount;
    }

    public static double getDefaultDownPaymentRate() {
        // Returns 0.35, which calculatePayment passes as the insurance rate.
        return 0.35;
    }

    public static double indexToInsuranceRate(int insuranceRateIndex) {
        return insuranceRateIndex * 0.05;
    }

    public static double indexToEighthPercent(int i) {
        return i * 0.125;
    }

    private static int getDefaultPropertyPrice() {
        return 250000;
    }

    /**
     * Inverse of priceToIndex. Index 210 gives 20 × 50000 + 1000000 = 2000000.
     */
    public static int indexToPropertyPrice(int priceIndex) {
        int propertyValue = 0;
        if (priceIndex < 51) {
            propertyValue = priceIndex * 2000;
        } else if (priceIndex < 151) {
            propertyValue = ((priceIndex - 50) * 5000) + 100000;
        } else if (priceIndex < 191) {
            propertyValue = ((priceIndex - 150) * 10000) + 600000;
        } else {
            propertyValue = ((priceIndex - 190) * 50000) + 1000000;
        }
        return propertyValue;
    }

    public static double getDefaultPriceFactor() {
        // Default annual tax percent, used when an annotation has no tax.
        return 1.15;
    }

    public static double indexToTaxRate(int taxRateIndex) {
        return taxRateIndex * 0.05;
    }

    public static int yearsToMonths(int years) {
        return years * 12;
    }

    public static double getPercentScaleFactor() {
        // 12 months times 100, turning an annual percent into a monthly fraction of the price.
        return 1200;
    }

}
