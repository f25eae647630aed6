/*
 * Draws a scaled line chart of a day's schedule of per-channel levels, reading all its data from
 * static fields of PritaVo (screen size, point count, minute-of-day and level tables, channel
 * mode, selected slot) and of timerActivity (preview flag and minute). The view keeps no state of
 * its own: each onDraw rebuilds its paints and geometry, draws the axes, marker and labels, then
 * the wrap-around edge segments, point-to-point segments, dots and legend, and finally requests
 * the next frame. Minutes 0–1440 map linearly onto the plot width, and levels 100–0 onto the plot
 * height from top to bottom.
 */
package com.pritavo.mainController;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class TimeChartView extends View {

	/**
	 * Inflating this view from a layout file would need a (Context, AttributeSet) constructor,
	 * which is not defined here.
	 */
	public TimeChartView(Context context) {
		super(context);
	}
	
	/**
	 * Draws a 24-hour chart of channel levels A–F (0–100 %) from the static point tables in
	 * PritaVo, plus a time marker and a legend. Only row 0 of each table is plotted. Later draws
	 * cover earlier ones, so dots end up on top of the lines.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	    
	    // Paints are rebuilt on every draw. Channel A uses white, with alpha 220 for lines and
	    // fully opaque for dots; B, C, D, E and F use the theme blue, light blue, purple, red and
	    // green paints.
	    Paint paint_white = new Paint();
	    paint_white.setColor(Color.WHITE);
	    Paint paint_white_inner = new Paint();
	    paint_white_inner.setColor(Color.WHITE);
	    paint_white_inner.setAlpha(220);
	    paint_white_inner.setTextSize(20);
	    Paint paint_light_blue = new Paint();
	    paint_light_blue.setColor(0xFF64BCFC);
        Paint paint_theme = new Paint();
        paint_theme.setColor(0xFF1C9BFC);
        Paint paint_purple = new Paint();
        paint_purple.setColor(0xFF9B75F7);
        Paint paint_green = new Paint();
        paint_green.setColor(0xFF00FFAA);
        Paint paint_red = new Paint();
        paint_red.setColor(0xFFFF001D);
	    
	    float width_factor = 0;
	    float height_factor = 0;
	    
	    // Scale from the 720x1280 reference layout to the actual screen
	    width_factor = PritaVo.screenWidth / 720.0f;
	    height_factor = PritaVo.screenHeight / 1280.0f;
	    
	    // The plot spans x_0 to x_0 + x_df for minutes 0 to 1440 and y_higher (100 %) to y_higher
	    // + y_df (0 %); that lower edge equals y_0, so the x axis sits on the 0 % level. base is
	    // y_df / 10, one 10 % step, and base_hour is 25 reference pixels per hour.
	    float x_0 = 60 * width_factor;
	    float y_0 = 360 * height_factor;
	    float y_higher = 60 * height_factor;
	    float x_df = 600 * width_factor;
	    float y_df = 300 * height_factor;
	    float base = 30 * height_factor;
	    float base_hour = x_df / 24;
	    
	    // Holds the pixel y of channels A to F at midnight, shared by the left-edge and right-edge
	    // segments so the curve joins up across the day boundary.
	    float[] midnight_y = {0, 0, 0, 0, 0, 0};
	    
	    // Text sizes follow the height factor, so labels stay proportional on screens whose aspect
	    // differs from 720x1280.
	    paint_white_inner.setTextSize(20 * height_factor);
	    paint_white.setTextSize(20 * height_factor);
	    paint_theme.setTextSize(20 * height_factor);
	    paint_purple.setTextSize(20 * height_factor);
	    paint_light_blue.setTextSize(20 * height_factor);
        paint_green.setTextSize(20 * height_factor);
        paint_red.setTextSize(20 * height_factor);
	    
	    // The y axis runs from the 100 % level down to the x axis at y_0.
	    canvas.drawLine(x_0, y_higher, x_0, y_0, paint_white_inner);
	    canvas.drawLine(x_0, y_0, x_0 + x_df, y_0, paint_white_inner);
	    // Vertical marker: preview time while previewing, otherwise the current point's time (minutes of the day)
	    if (timerActivity.autoPreviewOn)  {
		    // Minutes map to x as x_0 + minutes * x_df / 1440, so at the reference size
		    // previewMinutes = 720 lands at x_0 + 300, the middle of the plot.
		    canvas.drawLine((int)(x_0 + timerActivity.previewMinutes * x_df / 1440), y_higher, (int)(x_0 + timerActivity.previewMinutes * x_df / 1440),
		    		y_higher + y_df, paint_white);
	    }
	    else  {
		    // PritaVo.timerSlot is 1-based, so it must be at least 1 here.
		    canvas.drawLine((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][PritaVo.timerSlot - 1] * x_df / 1440), y_higher, (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][PritaVo.timerSlot - 1] * x_df / 1440),
		    		y_higher + y_df, paint_white);
	    }

	    // The three label offsets shift "100%", the two-character labels and "0%" by different
	    // amounts, so their right ends line up next to the axis; the +6 moves the text baseline
	    // down toward its tick.
	    for (int i = 0; i < 11; i++)  {
            if (i == 10)  {
                canvas.drawText(i * 10  + "%", x_0 - 23 * width_factor * 2.5f, y_0 - i * base + 6, paint_white_inner);
            }
            else if (i == 0)  {
                canvas.drawText(i * 10 + "%", x_0 - 13 * width_factor * 2.5f, y_0 - i * base + 6, paint_white_inner);
            }
            else  {
                canvas.drawText(i * 10 + "%", x_0 - 18 * width_factor * 2.5f, y_0 - i * base + 6, paint_white_inner);
                }
            // Each 6-pixel tick at y_0 - i * base marks a 10 % step; for i = 10 it lands on
            // y_higher, the top of the plot.
            canvas.drawLine(x_0, y_0 - i * base, x_0 + 6, y_0 - i * base , paint_white_inner);
	    }
	    
	    // All 25 hour ticks are drawn, but text appears only at hours 0, 6, 12, 18 and 24, shifted
	    // left of the tick by an amount matching the label length.
	    for (int i = 0; i < 25; i++)  {
            if (i == 24)  {
            	// The tick for hour 24 sits at the right end of the axis and is labelled "23:59"
            	// instead of "24:00".
            	canvas.drawText("23:59", i * base_hour + x_0 - 24 * width_factor, y_0 + 20 * height_factor, paint_white_inner);
            }
            else if (i == 18)  {
            	canvas.drawText("18:00", i * base_hour + x_0 - 24 * width_factor, y_0 + 20 * height_factor, paint_white_inner);
            }
            else if (i == 12)  {
            	canvas.drawText("12:00", i * base_hour + x_0 - 24 * width_factor, y_0 + 20 * height_factor, paint_white_inner);
            }
            else if (i == 6)  {
            	canvas.drawText("6:00", i * base_hour + x_0 - 14 * width_factor, y_0 + 20 * height_factor, paint_white_inner);
            }
            else if (i == 0)  {
            	canvas.drawText("0", x_0, y_0 + 20 * height_factor, paint_white_inner);
            }
            canvas.drawLine(x_0 + i * base_hour, y_0 - 3, x_0 + i * base_hour , y_0 , paint_white_inner);
	    }

        // Interpolate the value at midnight between the last and the first point, so the curve wraps around the day
        float x_scale = (float)(1440 - PritaVo.editTimerMinuteOfDay[0][PritaVo.editTimerEnableNumber[0] - 1]) / (1440 - PritaVo.editTimerMinuteOfDay[0][PritaVo.editTimerEnableNumber[0] - 1] + PritaVo.editTimerMinuteOfDay[0][0]);

	    // The y_gap values are the pixel distance from the first point's y to the last point's y,
	    // per channel. Together with x_scale, the part of the wrap-around gap that falls before
	    // midnight, they give a straight-line value at minute 1440.
	    float y_gapa = ((100 - PritaVo.editTimerLightA[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher) - ((100 - PritaVo.editTimerLightA[0][0]) * y_df / 100.0f + y_higher);
	    float y_gapb = ((100 - PritaVo.editTimerLightB[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher) - ((100 - PritaVo.editTimerLightB[0][0]) * y_df / 100.0f + y_higher);
       float y_gapc = ((100 - PritaVo.editTimerLightC[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher) - ((100 - PritaVo.editTimerLightC[0][0]) * y_df / 100.0f + y_higher);
       float y_gapd = ((100 - PritaVo.editTimerLightD[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher) - ((100 - PritaVo.editTimerLightD[0][0]) * y_df / 100.0f + y_higher);
       float y_gape = ((100 - PritaVo.editTimerLightE[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher) - ((100 - PritaVo.editTimerLightE[0][0]) * y_df / 100.0f + y_higher);
       float y_gapf = ((100 - PritaVo.editTimerLightF[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher) - ((100 - PritaVo.editTimerLightF[0][0]) * y_df / 100.0f + y_higher);

        // Example at reference size: last point at 1320 min with level 20, first at 120 min with
        // level 60. x_scale = 120 / 240 = 0.5, last y = 80 * 3 + 60 = 300, first y = 180, gap =
        // 120, so midnight y = 300 - 60 = 240, which is level 40.
        midnight_y[0] = (100 - PritaVo.editTimerLightA[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher - y_gapa * x_scale;
        midnight_y[1] = (100 - PritaVo.editTimerLightB[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher - y_gapb * x_scale;
        midnight_y[2] = (100 - PritaVo.editTimerLightC[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher - y_gapc * x_scale;
        midnight_y[3] = (100 - PritaVo.editTimerLightD[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher - y_gapd * x_scale;
        midnight_y[4] = (100 - PritaVo.editTimerLightE[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher - y_gape * x_scale;
        midnight_y[5] = (100 - PritaVo.editTimerLightF[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher - y_gapf * x_scale;

        // Each pass draws the segment from point i to point i + 1, so the loop needs at least two
        // points. With exactly one point no lines are drawn, only its dot. With two points the
        // left-edge and right-edge cases both run in the single pass. The index count - 1 used
        // above needs a count of at least 1.
        for (int i = 0; i < PritaVo.editTimerEnableNumber[0] - 1; i++)  {

            // Segment from the left edge (midnight) to the first point
            if (i == 0)  {
            	canvas.drawLine((int)x_0, midnight_y[0], (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightA[0][i]) * y_df / 100.0f + y_higher, paint_white_inner);
            	canvas.drawLine((int)x_0, midnight_y[1], (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightB[0][i]) * y_df / 100.0f + y_higher, paint_theme);
            	canvas.drawLine((int)x_0, midnight_y[2], (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightC[0][i]) * y_df / 100.0f + y_higher, paint_light_blue);
            	// In three-channel mode only A, B and C are drawn, here and in every later block.
            	if (!PritaVo.threeChannelMode)  {
               	canvas.drawLine((int)x_0, midnight_y[3], (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightD[0][i]) * y_df / 100.0f + y_higher, paint_purple);
               	canvas.drawLine((int)x_0, midnight_y[4], (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightE[0][i]) * y_df / 100.0f + y_higher, paint_red);
               	canvas.drawLine((int)x_0, midnight_y[5], (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightF[0][i]) * y_df / 100.0f + y_higher, paint_green);
            	}
            }

           // Segment from the last point to the right edge (midnight)
           if(i == PritaVo.editTimerEnableNumber[0] - 2)  {
               	// In this pass i + 1 equals count - 1, so the x and y both come from the last
               	// point, and the line runs to the right edge at the shared midnight y.
               	canvas.drawLine((int)(x_0+ PritaVo.editTimerMinuteOfDay[0][i+1] * x_df / 1440), (100 - PritaVo.editTimerLightA[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher, x_0 + x_df, midnight_y[0], paint_white_inner);
                canvas.drawLine((int)(x_0+ PritaVo.editTimerMinuteOfDay[0][i+1] * x_df / 1440), (100 - PritaVo.editTimerLightB[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher, x_0 + x_df, midnight_y[1], paint_theme);
                canvas.drawLine((int)(x_0+ PritaVo.editTimerMinuteOfDay[0][i+1] * x_df / 1440), (100 - PritaVo.editTimerLightC[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher, x_0 + x_df, midnight_y[2], paint_light_blue);
            	if (!PritaVo.threeChannelMode)  {
                canvas.drawLine((int)(x_0+ PritaVo.editTimerMinuteOfDay[0][i+1] * x_df / 1440), (100 - PritaVo.editTimerLightD[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher, x_0 + x_df, midnight_y[3], paint_purple);
                canvas.drawLine((int)(x_0+ PritaVo.editTimerMinuteOfDay[0][i+1] * x_df / 1440), (100 - PritaVo.editTimerLightE[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher, x_0 + x_df, midnight_y[4], paint_red);
                canvas.drawLine((int)(x_0+ PritaVo.editTimerMinuteOfDay[0][i+1] * x_df / 1440), (100 - PritaVo.editTimerLightF[0][PritaVo.editTimerEnableNumber[0] - 1]) * y_df / 100.0f + y_higher, x_0 + x_df, midnight_y[5], paint_green);
                }
            }

            // A level L maps to y = (100 - L) * y_df / 100 + y_higher. At reference size, level
            // 100 gives 60 (top) and level 0 gives 360 (the axis). The x ends are cast to int, the
            // y ends are not.
            canvas.drawLine((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightA[0][i]) * y_df / 100.0f + y_higher, (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i + 1] * x_df / 1440), (100 - PritaVo.editTimerLightA[0][i + 1]) * y_df / 100.0f + y_higher, paint_white_inner);
        canvas.drawLine((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightB[0][i]) * y_df / 100.0f + y_higher, (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i + 1] * x_df / 1440), (100 - PritaVo.editTimerLightB[0][i + 1]) * y_df / 100.0f + y_higher, paint_theme);
        canvas.drawLine((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightC[0][i]) * y_df / 100.0f + y_higher, (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i + 1] * x_df / 1440), (100 - PritaVo.editTimerLightC[0][i + 1]) * y_df / 100.0f + y_higher, paint_light_blue);
        	if (!PritaVo.threeChannelMode)  {
        	canvas.drawLine((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightD[0][i]) * y_df / 100.0f + y_higher, (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i + 1] * x_df / 1440), (100 - PritaVo.editTimerLightD[0][i + 1]) * y_df / 100.0f + y_higher, paint_purple);
            canvas.drawLine((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightE[0][i]) * y_df / 100.0f + y_higher, (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i + 1] * x_df / 1440), (100 - PritaVo.editTimerLightE[0][i + 1]) * y_df / 100.0f + y_higher, paint_red);
            canvas.drawLine((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightF[0][i]) * y_df / 100.0f + y_higher, (int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i + 1] * x_df / 1440), (100 - PritaVo.editTimerLightF[0][i + 1]) * y_df / 100.0f + y_higher, paint_green);
        	}
        }

        // Dots are drawn for every point, including the last one, which the segment loop only
        // reaches as an end point. With one point they are the only marks.
        for (int i = 0; i < PritaVo.editTimerEnableNumber[0]; i++)  {
            // The dot radius scales with the width factor, 4 pixels at reference size.
            canvas.drawCircle((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightA[0][i]) * y_df / 100.0f + y_higher, 4 * width_factor, paint_white);
        	canvas.drawCircle((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightB[0][i]) * y_df / 100.0f + y_higher, 4 * width_factor, paint_theme);
        	canvas.drawCircle((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightC[0][i]) * y_df / 100.0f + y_higher, 4 * width_factor, paint_light_blue);
        	if (!PritaVo.threeChannelMode)  {
            canvas.drawCircle((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightD[0][i]) * y_df / 100.0f + y_higher, 4 * width_factor, paint_purple);
            canvas.drawCircle((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightE[0][i]) * y_df / 100.0f + y_higher, 4 * width_factor, paint_red);
            canvas.drawCircle((int)(x_0 + PritaVo.editTimerMinuteOfDay[0][i] * x_df / 1440), (100 - PritaVo.editTimerLightF[0][i]) * y_df / 100.0f + y_higher, 4 * width_factor, paint_green);
        	}
        }

        // Legend
        canvas.drawText("A", x_0 - 4 * width_factor * 2, 22 * width_factor, paint_white_inner);
        // Legend entries repeat every 64 * width_factor pixels. Each label starts 24 *
        // width_factor left of its swatch centre, and both use width_factor for their y as well.
        canvas.drawText("B", x_0 + 28 * width_factor * 2, 22 * width_factor, paint_white_inner);
        canvas.drawText("C", x_0 + 60 * width_factor * 2, 22 * width_factor, paint_white_inner);
		if (!PritaVo.threeChannelMode)  {
        canvas.drawText("D", x_0 + 92 * width_factor * 2, 22 * width_factor, paint_white_inner);
        canvas.drawText("E", x_0 + 124 * width_factor * 2, 22 * width_factor, paint_white_inner);
        canvas.drawText("F", x_0 + 156 * width_factor * 2, 22 * width_factor, paint_white_inner);
		}

        // Swatches use the same paints as the curves, with opaque white for A, so each swatch
        // matches its channel's dots.
        canvas.drawCircle(x_0 + 8 * width_factor * 2, 15 * width_factor, 8 * width_factor, paint_white);
        canvas.drawCircle(x_0 + 40 * width_factor * 2, 15 * width_factor, 8 * width_factor, paint_theme);
        canvas.drawCircle(x_0 + 72 * width_factor * 2, 15 * width_factor, 8 * width_factor, paint_light_blue);
		if (!PritaVo.threeChannelMode)  {
        canvas.drawCircle(x_0 + 104 * width_factor * 2, 15 * width_factor, 8 * width_factor, paint_purple);
        canvas.drawCircle(x_0 + 136 * width_factor * 2, 15 * width_factor, 8 * width_factor, paint_red);
        canvas.drawCircle(x_0 + 168 * width_factor * 2, 15 * width_factor, 8 * width_factor, paint_green);
		}
        
	    // Requesting another draw at the end of every onDraw keeps the view redrawing
	    // continuously, so changes to the static tables or to the preview minute show up without
	    // any other call to invalidate.
	    postInvalidate();
	}
}
