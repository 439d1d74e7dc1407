// Stand-in for the AmbilWarna colour picker (yuku.ambilwarna): a dialog with a saturation/value square,
// a hue bar and a swatch of the chosen colour; OK hands the colour back.
package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Every control reads and writes the one hsv array, which starts from the colour passed in. A
 * touch-down picks the target for the whole gesture: past the square's width it edits hue,
 * otherwise saturation and value. Each touch event then clamps its position into range and calls
 * colorChanged. That repaints the picker, recolours the swatch and reports the colour through
 * onColorChanged. Cancel and the back key both end in onCancel.
 */
public class AmbilWarnaDialog {

    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);

        void onColorChanged(AmbilWarnaDialog dialog, int color);
    }

    private final AlertDialog dialog;
    private final OnAmbilWarnaListener listener;
    private final float[] hsv = new float[3];
    private final View swatch;
    private final PickerView picker;

    public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
        this.listener = listener;
        Color.colorToHSV(color, hsv);
        float density = context.getResources().getDisplayMetrics().density;
        picker = new PickerView(context);
        swatch = new View(context);
        swatch.setBackgroundColor(color);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * density);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(picker, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (240 * density)));
        LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (32 * density));
        swatchParams.topMargin = pad;
        layout.addView(swatch, swatchParams);
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, getColor());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    private void colorChanged() {
        swatch.setBackgroundColor(getColor());
        picker.invalidate();
        listener.onColorChanged(this, getColor());
    }

    /** The square (saturation left to right, value top to bottom) with the hue bar on its right. */
    private class PickerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean onHueBar;

        PickerView(Context context) {
            super(context);
        }

        private float barWidth() {
            return getWidth() / 8f;
        }

        private float squareWidth() {
            return getWidth() - barWidth() * 1.5f;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float sq = squareWidth(), h = getHeight();
            int hueColor = Color.HSVToColor(new float[]{hsv[0], 1f, 1f});
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, sq, 0, Color.WHITE, hueColor, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, sq, h, paint);
            paint.setShader(new LinearGradient(0, 0, 0, h, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, sq, h, paint);
            int[] hues = new int[7];
            for (int i = 0; i < hues.length; i++) {
                hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
            }
            float left = getWidth() - barWidth();
            paint.setShader(new LinearGradient(0, 0, 0, h, hues, null, Shader.TileMode.CLAMP));
            canvas.drawRect(left, 0, getWidth(), h, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(hsv[1] * sq, (1f - hsv[2]) * h, 12f, paint);
            float hueY = (1f - hsv[0] / 360f) * h;
            canvas.drawLine(left, hueY, getWidth(), hueY, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (getWidth() == 0 || getHeight() == 0) return false;
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                onHueBar = event.getX() > squareWidth();
            }
            float y = Math.max(0f, Math.min(event.getY(), getHeight())) / getHeight();
            if (onHueBar) {
                hsv[0] = Math.min(359.9f, (1f - y) * 360f);
            } else {
                hsv[1] = Math.max(0f, Math.min(event.getX(), squareWidth())) / squareWidth();
                hsv[2] = 1f - y;
            }
            colorChanged();
            return true;
        }
    }
}
