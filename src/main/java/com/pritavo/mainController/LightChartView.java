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

/**
 * Draws the combined spectrum of the six channels in manualActivity.intensities over a 380 to 780
 * grid, weighting each row of the table picked by device model.
 */
public class LightChartView extends View {

    public Context context;

    public LightChartView(Context conext)
    {
        super(conext);
        this.context =conext;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float[][] aaa;
        if (PritaVo.deviceName == "a018-3"){
            aaa =SpectrumTableA.table;
        }
        else if (PritaVo.deviceName == "a018-6"){
            aaa = CoefficientTables.lowBandTable;
            Log.d("sosic",""+ PritaVo.deviceName);
        }
        else if (PritaVo.deviceName == "k003-6"){
            Log.d("sosic",""+ PritaVo.deviceName);
            aaa = CoefficientTables.highBandTable;
        }
        else{
            aaa =CoefficientTables.lowBandTable;

        }

        //文字画笔
        Paint paint1 = new Paint();
        paint1.setColor(Color.WHITE);
        paint1.setAlpha(230);
        paint1.setTextSize(20);

        //网格画笔
        Paint paint2 = new Paint();
        paint2.setColor(Color.WHITE);
        paint2.setAlpha(100);

        //光谱画笔
        Paint paint4 = new Paint();
        paint4.setColor(Color.WHITE);

        // Chart box in 720x1280 reference pixels: on a 1080-wide screen hScale is 1.5, so the plot
        // starts at x=120 and is 900 wide.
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
        int[] red = new int[(int)h_width];
        int[] green = new int[(int)h_width];
        int[] blue = new int[(int)h_width];
        //-------判断最高亮度的波段
        float temp_qqc=0;
        int max_jjx=0;
        paint1.setTextSize(20*hScale);
        paint2.setTextSize(20*hScale);

        Bitmap mbitmap =((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.guangpu)).getBitmap();
        // Colors come from row 40 of the image scaled to plot size, so v_height must exceed 40
        // pixels for getPixel to stay in range.
        mbitmap =Bitmap.createScaledBitmap(mbitmap,(int)h_width,(int)v_height,true);
        for (int i = 0; i < (int)h_width; i++){
            int colortemp = mbitmap.getPixel(i, 40);
            int r = Color.red(colortemp);
            red[i]=r;
        }
        for (int i = 0; i < (int)h_width; i++){
            int colortemp = mbitmap.getPixel(i, 40);
            int r = Color.green(colortemp);
            green[i]=r;
        }
        for (int i = 0; i < (int)h_width; i++){
            int colortemp = mbitmap.getPixel(i, 40);
            int r = Color.blue(colortemp);
            blue[i]=r;
        }

        //竖线及波长刻度 380..780
        for(int i=0;i <hIntervalNum+1;i++){
            canvas.drawLine(h_start+h_interval*i, v_start-v_height,
                    h_start+h_interval*i, v_start, paint2);

            canvas.drawText(""+(380+50*i),h_start+h_interval*i-20,
                    v_start+ 30, paint1);
        }
        //--------判断最高亮度---------------

        float auuu=0;
        // Zeroes the last three channels in the shared array itself, so the change outlasts this
        // draw.
        if (PritaVo.threeChannelMode) {
            manualActivity.intensities[ 3] = 0;
            manualActivity.intensities[ 4] = 0;
            manualActivity.intensities[ 5] = 0;
        }
        for (int i = 0; i < (int) h_width; i++) {
            // At hScale 1, column 600 maps to 400 and columns from 570 on map to 380 or more and
            // are skipped. Tables need at least 380 columns and six rows.
            int x_temp = (int) (i * 4.0F / (6 * hScale));
            if (x_temp < 380) {
                auuu =aaa [0 ][x_temp]*manualActivity.intensities[ 0]+
                        aaa [1 ][x_temp]*manualActivity.intensities[ 1]+
                        aaa [2 ][x_temp]*manualActivity.intensities[ 2]+
                        aaa [3 ][x_temp]*manualActivity.intensities[ 3]+
                        aaa [4 ][x_temp]*manualActivity.intensities[ 4]+
                        aaa [5 ][x_temp]*manualActivity.intensities[ 5];
                if (auuu>temp_qqc) {
                    temp_qqc=auuu;
                }
                //筛选出亮度等级
                for (int m=0;m<24;m++){
                    // max_jjx becomes the 20-wide band holding the running peak: a peak of 45
                    // falls in band 2, giving 3.
                    if ((m * 20 + 0) <= temp_qqc && temp_qqc < (m * 20 + 20)) {
                        max_jjx=m+1;
                    }
                }
            }
        }
        //横线及亮度刻度
        for (int i=0;i<vIntervalNum+1;i++) {
            canvas.drawLine(h_start, v_start - i * v_interval, h_start + h_width, v_start - i * v_interval, paint2);

            // Labels run 0, 5, 10, 15, 20 times max_jjx; the x offset grows with digit count so
            // text ends near the axis.
            String ppp=Integer.toString(max_jjx * 5 * i);
            if(ppp.length()==1)
                canvas.drawText("" + max_jjx * 5 * i, h_start - 24* hScale, v_start - i * v_interval + 3* hScale, paint1);
            else if(ppp.length()==2)
                canvas.drawText("" + max_jjx * 5 * i, h_start - 40* hScale, v_start - i * v_interval + 3* hScale, paint1);
            else
                canvas.drawText("" + max_jjx * 5 * i, h_start - 50* hScale, v_start - i * v_interval + 3* hScale, paint1);
        }

        //光谱曲线
        for (int i = 0; i < (int) h_width; i++) {

            int x_temp = (int) (i * 4.0F / (6 * hScale));
            if (x_temp < 380) {
                paint4.setARGB(255, red[i], green[i], blue[i]);
                auuu =aaa [0 ][x_temp]*manualActivity.intensities[ 0]+
                        aaa [1 ][x_temp]*manualActivity.intensities[ 1]+
                        aaa [2 ][x_temp]*manualActivity.intensities[ 2]+
                        aaa [3 ][x_temp]*manualActivity.intensities[ 3]+
                        aaa [4 ][x_temp]*manualActivity.intensities[ 4]+
                        aaa [5 ][x_temp]*manualActivity.intensities[ 5];

                // A sum of 20*max_jjx draws a bar of the chart height, up to the top label.
                canvas.drawLine(i + h_start + 1, v_start - ((auuu)*v_height) /( 20* max_jjx), 1 + (i + h_start), v_start, paint4);
            }
        }
    }
}
