package com.mimerex.stamp.util;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class CalculateUtil {
    /**
     * Returns radians from -π to π, measured from the positive x axis. For example, (0, 1) gives
     * π/2.
     */
    public static double getAngle(PointF point) {
        return Math.atan2(point.y, point.x);
    }

    /**
     * Zero when the three points are collinear. Otherwise the sign tells which side of the
     * vertex-to-base line view lies on. Base (1,0), vertex (0,0) and view (0,1) give -1.
     */
    public static double getCross(PointF base, PointF vertex, PointF view) {
        double op1x = base.x - vertex.x;
        double op1y = base.y - vertex.y;
        double op2x = view.x - vertex.x;
        double op2y = view.y - vertex.y;
        return (op1y * op2x) - (op1x * op2y);
    }

    public static PointF getCenter(PointF p1, PointF p2) {
        PointF center = new PointF();
        center.x = (p1.x + p2.x) / 2;
        center.y = (p1.y + p2.y) / 2;

        return center;
    }

    /**
     * y 좌표를 height 기준으로 뒤집은 좌표를 반환
     *
     * @param height : 기준 높이
     * @return : 변환된 좌표
     */
    public static PointF changeCoordinates(PointF point, int height) {
        PointF changePoint = new PointF();
        changePoint.x = point.x;
        // With height 100, y 30 becomes 70, and x is unchanged.
        changePoint.y = (height - point.y);

        return changePoint;
    }

    public static double getLength(PointF p1, PointF p2) {
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Theta is in radians. For example, π/2 turns (1, 0) into about (0, 1).
     */
    public static PointF rotateCoordinates(double theta, PointF point) {
        PointF temp = new PointF();
        temp.x = (float) ((Math.cos(theta) * point.x) - (Math.sin(theta) * point.y));
        temp.y = (float) ((Math.sin(theta) * point.x) + (Math.cos(theta) * point.y));
        return temp;
    }


    /**
     * p1을 꼭짓점으로 세 개의 좌표가 이루는 각을 구함
     *
     * @param center : 첫번째 변의 끝점
     * @param p1     : 꼭짓점
     * @param p2     : 두번째 변의 끝점
     * @return : 세 좌표가 이루는 각(0 ~ 180 값 반환)
     */
    public static double getAngle(PointF center, PointF p1, PointF p2) {
        double x0 = center.x - p1.x;
        double y0 = center.y - p1.y;
        double x1 = p2.x - p1.x;
        double y1 = p2.y - p1.y;
        // If either side has zero length this is 0/0, and the result is NaN. Center (1,0), p1
        // (0,0) and p2 (0,1) give 90.
        double theta = (x0 * x1 + y0 * y1) / Math.sqrt((x0 * x0 + y0 * y0) * (x1 * x1 + y1 * y1));
        return (Math.acos(theta) * 180 / Math.PI);
    }

    public static double getRealInch(float px1, float py1, float px2, float py2, Context context) {
        DisplayMetrics dpm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dpm);
        // Each axis is divided by its own dpi. For example, 320 px across at 160 xdpi is 2 inches.
        return ((Math.sqrt(Math.pow((px1 - px2) / dpm.xdpi, 2) + Math.pow((py1 - py2) / dpm.ydpi, 2))));
    }

    /**
     * Pixel 값을 Real Inch 값으로 변환시켜주는 메소드
     *
     * @param p1      : 첫번째 계산 좌표
     * @param p2      : 두번째 계산 좌표
     * @param context : 변환될 기기의 getSystemService() 매개변수
     * @return : 환산된 Real Inch 값
     */
    public static double getRealInch(PointF p1, PointF p2, Context context) {
        DisplayMetrics dpm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dpm);
        return ((Math.sqrt(Math.pow((p1.x - p2.x) / dpm.xdpi, 2) + Math.pow((p1.y - p2.y) / dpm.ydpi, 2))));
    }


}
