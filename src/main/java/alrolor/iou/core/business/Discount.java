package alrolor.iou.core.business;

import java.util.Random;

import alrolor.iou.core.IouApp;

public class Discount {

	/**
	 * discount is active:
	 *     a) if period < 24 hours (86400000 millis)
	 *     b) and SharedForDiscount is set.
	 */
	public static boolean isShareDiscountActive() {
		// 86,400,000 ms is 24 hours.
		long DISCOUNT_ACTIVITY_PERIOD = 86400000L;
		return IouApp.getSettings().ShareDiscountShown > 0L
				&& (System.currentTimeMillis() - IouApp.getSettings().ShareDiscountShown) < DISCOUNT_ACTIVITY_PERIOD
				&& IouApp.getSettings().SharedForDiscount > 0L;
	}

	/**
	 * randomly shows discount dialog. if:
	 *     a) ShareDiscountShown == 0L
	 *     b) current date - installDate > 30 days (2592000000L millis)
	 *     c) (0..6) random = 1
	 */
	public static boolean shouldShowShareDiscountDialog() {
		// 2,592,000,000 ms is 30 days.
		long TIME_BEFORE_SHOWING = 2592000000L;
		// nextInt(7) gives 0 to 6, so the random condition holds about one call in seven.
		int random = new Random().nextInt(7);
		return IouApp.getSettings().ShareDiscountShown == 0L
				&& (System.currentTimeMillis() - IouApp.getSettings().getInstallDate()) > TIME_BEFORE_SHOWING
				&& random == 1;
	}

	/**
	 * return true, if:
	 *     a) ShareDiscountShown > 0;
	 *     b) ShareDiscountCompleted == false;
	 *     c) now - SharedForDiscount > 3000 millis;
	 *     d) now - ShareDiscountShown < 24 hours;
	 * if true - sets ShareDiscountCompleted to true!
	 */
	public static boolean shouldGoToPurchaseAfterSharing() {
		long DISCOUNT_ACTIVITY_PERIOD = 86400000L;
		boolean out = false;
		if (IouApp.getSettings().ShareDiscountShown > 0L
				&& IouApp.getSettings().ShareDiscountCompleted == false
				&& (System.currentTimeMillis() - IouApp.getSettings().SharedForDiscount) > 3000L
				&& (System.currentTimeMillis() - IouApp.getSettings().ShareDiscountShown) < DISCOUNT_ACTIVITY_PERIOD) {
			out = true;
			// Marks the discount completed, so this returns true at most once per shown discount.
			IouApp.getSettings().setShareDiscount(IouApp.getSettings().ShareDiscountShown,
					IouApp.getSettings().SharedForDiscount, out);
		}
		return out;
	}

}
