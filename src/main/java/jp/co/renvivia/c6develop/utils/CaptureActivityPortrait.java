/*
 * Subclasses the barcode scanner's CaptureActivity without adding any behaviour.
 */
package jp.co.renvivia.c6develop.utils;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
