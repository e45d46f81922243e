/*
 * Passes the listing screens' mortgage questions to MortgageCalculator, which holds the user's
 * settings and does the arithmetic.
 */
package com.aldevex.util;

import com.aldevex.search.HomeAnnotation;

import java.text.DecimalFormat;

/**
 * The listing page's view of the mortgage calculator: a listing's monthly payment with the
 * calculator's current settings (down payment, rate and term from the user's last use).
 */
public final class MortgageUtils {

    /**
     * The same DecimalFormat object as MortgageCalculator's, so a change to its pattern shows in
     * both.
     */
    public static final DecimalFormat currencyFormat = MortgageCalculator.currencyFormat;

    private static MortgageUtils instance;

    public static MortgageUtils getInstance() {
        if (instance == null) {
            instance = new MortgageUtils();
        }
        return instance;
    }

    /**
     * Principal and interest, taxes, insurance and the listing's HOA dues, per month.
     */
    public double getMonthlyPayment(HomeAnnotation annotation) {
        return MortgageCalculator.getInstance().calculatePayment(annotation);
    }

    /**
     * Static, unlike getMonthlyPayment, because it reads only the listing and none of the
     * calculator's settings.
     */
    public static int getHoaFee(HomeAnnotation annotation) {
        return MortgageCalculator.getAnnotationHoa(annotation);
    }

    /**
     * True: the monthly payment already holds the HOA dues.
     */
    public boolean isHoaIncluded() {
        return true;
    }
}
