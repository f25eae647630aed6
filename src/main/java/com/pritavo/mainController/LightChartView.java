/*
 * Draws a spectrum chart: a grid with wavelength labels 380 to 780 along the bottom, brightness
 * labels up the left side, and one coloured vertical bar per pixel column. Each bar's height is
 * the sum of six coefficient-table rows weighted by manualActivity.intensities. Its colour is
 * sampled from the guangpu drawable, scaled to the plot area. onDraw first picks the table from
 * PritaVo.deviceName and scans every column once to find the peak and a label scale, then draws
 * the grid and the bars with that scale. The layout is set for a 720x1280 screen and scaled by
 * PritaVo.screenWidth and screenHeight.
 */
package com.pritavo.mainController;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.pritavo.sosciup.R;

public class LightChartView extends View {

    /**
     * Kept so onDraw can load the guangpu drawable through ContextCompat.
     */
    public Context context;

    public LightChartView(Context context)
    {
        super(context);
        this.context =context;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float[][] spectra;
        // Three device names choose a table; any other name falls back to lowBandTable.
        if (PritaVo.deviceName == "a018-3"){
            spectra =SpectrumTableA.table;
        }
        else if (PritaVo.deviceName == "a018-6"){
            spectra = CoefficientTables.lowBandTable;
            Log.d("sosic", PritaVo.deviceName);
        }
        else if (PritaVo.deviceName == "k003-6"){
            Log.d("sosic", PritaVo.deviceName);
            spectra = CoefficientTables.highBandTable;
        }
        else{
            spectra =CoefficientTables.lowBandTable;

        }

        //文字画笔
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAlpha(230);
        textPaint.setTextSize(20);

        //网格画笔
        Paint gridPaint = new Paint();
        gridPaint.setColor(Color.WHITE);
        gridPaint.setAlpha(100);

        //光谱画笔
        Paint spectrumPaint = new Paint();
        spectrumPaint.setColor(Color.WHITE);

        // Plot box on the 720x1280 reference runs from x 80 to 680 and y 360 to 660, where y 660
        // is the bottom edge. On a 1080x1920 screen both scales are 1.5, giving h_start 120,
        // v_start 540, width 900 and height 450.
        float x2 = 80;
        float x3 = 680;
        float y2 = 360;
        float y3 = 660;
        //以 720x1280 屏幕为基准缩放
        float hScale=PritaVo.screenWidth/720.0F;
        float vScale=PritaVo.screenHeight/1280.0F;

        float h_start=hScale*x2;
        float v_start=vScale*y2;
        float h_width=hScale*(x3-x2);
        float v_height=vScale*(y3-y2);
        float hIntervalNum=8;
        float vIntervalNum=4;
        float h_interval=h_width/hIntervalNum;
        float v_interval=v_height/vIntervalNum;
        // One colour entry per pixel column of the plot.
        int[] red = new int[(int)h_width];
        int[] green = new int[(int)h_width];
        int[] blue = new int[(int)h_width];
        //-------判断最高亮度的波段
        float peakLevel=0;
        int peakBand=0;
        textPaint.setTextSize(20*hScale);
        gridPaint.setTextSize(20*hScale);

        // The drawable is decoded and rescaled on every draw. Row 40 is sampled below, so the
        // scaled height v_height must be above 40 or getPixel throws IllegalArgumentException.
        Bitmap bitmap =((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.guangpu)).getBitmap();
        bitmap =Bitmap.createScaledBitmap(bitmap,(int)h_width,(int)v_height,true);
        for (int i = 0; i < (int)h_width; i++){
            int pixel = bitmap.getPixel(i, 40);
            red[i]=Color.red(pixel);
        }
        for (int i = 0; i < (int)h_width; i++){
            int pixel = bitmap.getPixel(i, 40);
            green[i]=Color.green(pixel);
        }
        for (int i = 0; i < (int)h_width; i++){
            int pixel = bitmap.getPixel(i, 40);
            blue[i]=Color.blue(pixel);
        }

        //竖线及波长刻度 380..780
        for(int i=0;i <hIntervalNum+1;i++){
            canvas.drawLine(h_start+h_interval*i, v_start-v_height,
                    h_start+h_interval*i, v_start, gridPaint);

            // Nine lines stepping by 50 give the labels 380, 430, and so on up to 780.
            canvas.drawText(""+(380+50*i),h_start+h_interval*i-20,
                    v_start+ 30, textPaint);
        }
        //--------判断最高亮度---------------

        float level=0;
        // This writes into the shared intensities array, so channels 3 to 5 stay zero after the
        // draw for any other code that reads it.
        if (PritaVo.threeChannelMode) {
            manualActivity.intensities[ 3] = 0;
            manualActivity.intensities[ 4] = 0;
            manualActivity.intensities[ 5] = 0;
        }
        for (int i = 0; i < (int) h_width; i++) {
            // The plot width is 600*hScale, so the last pixel maps to about column 400 on any
            // screen. At hScale 1.5, i = 855 gives 380, so pixels from there on are skipped and
            // the right end of the plot stays empty; the tables need at least 380 columns.
            int column = (int) (i * 4.0F / (6 * hScale));
            if (column < 380) {
                level =spectra [0 ][column]*manualActivity.intensities[ 0]+
                        spectra [1 ][column]*manualActivity.intensities[ 1]+
                        spectra [2 ][column]*manualActivity.intensities[ 2]+
                        spectra [3 ][column]*manualActivity.intensities[ 3]+
                        spectra [4 ][column]*manualActivity.intensities[ 4]+
                        spectra [5 ][column]*manualActivity.intensities[ 5];
                // peakLevel starts at 0, so negative sums never raise it. With all intensities
                // zero the band loop matches m = 0 and peakBand becomes 1.
                if (level>peakLevel) {
                    peakLevel=level;
                }
                //筛选出亮度等级
                for (int m=0;m<24;m++){
                    // peakBand becomes the 20-wide band holding the running peak: a peak of 45
                    // falls in band 2, giving 3.
                    if ((m * 20 + 0) <= peakLevel && peakLevel < (m * 20 + 20)) {
                        // A peak of 480 or more matches no m, so peakBand keeps the value set for
                        // an earlier column, or stays 0 if none matched.
                        peakBand=m+1;
                    }
                }
            }
        }
        //横线及亮度刻度
        for (int i=0;i<vIntervalNum+1;i++) {
            // Line i = 0 is the bottom axis; each further line sits v_interval higher.
            canvas.drawLine(h_start, v_start - i * v_interval, h_start + h_width, v_start - i * v_interval, gridPaint);

            // Labels run 0, 5, 10, 15, 20 times peakBand; the x offset grows with digit count so
            // text ends near the axis.
            String label=Integer.toString(peakBand * 5 * i);
            if(label.length()==1)
                canvas.drawText("" + peakBand * 5 * i, h_start - 24* hScale, v_start - i * v_interval + 3* hScale, textPaint);
            else if(label.length()==2)
                canvas.drawText("" + peakBand * 5 * i, h_start - 40* hScale, v_start - i * v_interval + 3* hScale, textPaint);
            else
                canvas.drawText("" + peakBand * 5 * i, h_start - 50* hScale, v_start - i * v_interval + 3* hScale, textPaint);
        }

        //光谱曲线
        for (int i = 0; i < (int) h_width; i++) {

            int column = (int) (i * 4.0F / (6 * hScale));
            if (column < 380) {
                // The bar takes the colour sampled at the same x from the scaled drawable.
                spectrumPaint.setARGB(255, red[i], green[i], blue[i]);
                // Same weighted sum as in the scan above, recomputed for this column.
                level =spectra [0 ][column]*manualActivity.intensities[ 0]+
                        spectra [1 ][column]*manualActivity.intensities[ 1]+
                        spectra [2 ][column]*manualActivity.intensities[ 2]+
                        spectra [3 ][column]*manualActivity.intensities[ 3]+
                        spectra [4 ][column]*manualActivity.intensities[ 4]+
                        spectra [5 ][column]*manualActivity.intensities[ 5];

                // A sum of 20*peakBand draws a bar of the chart height, up to the top label.
                canvas.drawLine(i + h_start + 1, v_start - ((level)*v_height) /( 20* peakBand), 1 + (i + h_start), v_start, spectrumPaint);
            }
        }
    }
}
