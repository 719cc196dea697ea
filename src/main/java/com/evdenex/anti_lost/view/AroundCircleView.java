/*
 * Shows its image cropped to a circle, with a 300-degree track arc and a gradient progress arc
 * drawn over it. Every way of setting the image keeps a Bitmap, and updateShader then rebuilds the
 * paints, the two rectangles, the radius and the shader matrix from the current size and border
 * width; onSizeChanged and setBorderWidth rerun it. onMeasure forces a square, and onDraw paints
 * the circle through the bitmap shader before the arcs. setProgress stores the progress arc's
 * sweep in degrees.
 */
package com.evdenex.anti_lost.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.evdenex.anti_lost.R;

@SuppressLint("AppCompatCustomView")
public class AroundCircleView extends ImageView {
    private static final ScaleType SCALE_TYPE = ScaleType.CENTER_CROP;

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    /**
     * Derived from outerRect's size, inset by half a border; it fixes the circle radius and the
     * image scaling.
     */
    private final RectF innerRect = new RectF();

    /**
     * The view bounds inset by the border width on every side; both arcs are stroked along it.
     */
    private final RectF outerRect = new RectF();

    private final Matrix shaderMatrix = new Matrix();
    private final Paint imagePaint = new Paint();
    private final Paint progressPaint = new Paint();
    private int borderColor = Color.GREEN;
    private int borderWidth = 0;

    private String borderColorName = "#dddddd";

    private Bitmap bitmap;

    private BitmapShader bitmapShader;
    private int bitmapWidth;
    private int bitmapHeight;
    private float radius;
    private SweepGradient sweepGradient;
    private int[] gradientColors = {0xffff0000, 0xff00ff00, 0xff0000ff};
    private Matrix gradientMatrix;

    /**
     * Sweep in degrees, already scaled by setProgress.
     */
    private int progress;

    private int[] progressColors = {Color.parseColor("#31d9b4"), Color.parseColor("#36d2d5"), Color.parseColor("#3fc8ef"), Color.parseColor("#4bbdf0")};

    private float defaultSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());

    private Paint borderPaint;
    /**
     * Neither flag has an initializer: ImageView's constructor may set an image before this
     * class's field initializers run, and a true pendingRefresh set then must survive until the
     * constructor checks it.
     */
    private boolean initialized;
    private boolean pendingRefresh;

    public AroundCircleView(Context context) {
        this(context, null);
    }

    public AroundCircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AroundCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The own setScaleType override only validates, so this super call is what actually
        // applies CENTER_CROP.
        super.setScaleType(SCALE_TYPE);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.AroundCircleView, defStyle, 0);

        this.borderWidth = typedArray.getDimensionPixelSize(R.styleable.AroundCircleView_acv_border_width, 0);
        this.borderColor = typedArray.getColor(R.styleable.AroundCircleView_acv_border_color, Color.GREEN);

        typedArray.recycle();
        this.initialized = true;
        // Replays an updateShader call that arrived during super construction, now that the paints
        // and attributes are ready.
        if (this.pendingRefresh) {
            updateShader();
            this.pendingRefresh = false;
        }
    }

    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap result = null;
        if (drawable != null) {
            // A BitmapDrawable's bitmap is used directly; other drawables are rendered into a new
            // bitmap.
            if (drawable instanceof BitmapDrawable) {
                result = ((BitmapDrawable) drawable).getBitmap();
            } else {
                try {
                    Bitmap created;
                    if (drawable instanceof ColorDrawable) {
                        // One pixel is enough for a colour, because the CLAMP shader stretches its
                        // edge pixel over the whole circle.
                        created = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
                    } else if (drawable.getIntrinsicWidth() <= 0) {
                        // With no intrinsic size, the view measures itself and the drawable fills
                        // a bitmap of that size.
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(getHeight(),
                                View.MeasureSpec.UNSPECIFIED);
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(getWidth(),
                                View.MeasureSpec.UNSPECIFIED);
                        this.measure(widthSpec, heightSpec);
                        int height = this.getMeasuredHeight();
                        int width = this.getMeasuredWidth();
                        System.out.println(height+"---"+width);
                        // Before the first layout the size is 0, and a bitmap needs at least 1.
                        created = Bitmap.createBitmap(
                                Math.max(width, 1),
                                Math.max(height, 1),
                                BITMAP_CONFIG);
                    } else {
                        created = Bitmap.createBitmap(
                                drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(), BITMAP_CONFIG);
                    }
                    Canvas canvas = new Canvas(created);
                    drawable.setBounds(0, 0, canvas.getWidth(),
                            canvas.getHeight());
                    drawable.draw(canvas);
                    result = created;
                } catch (OutOfMemoryError e) {
                    // not enough memory: no bitmap
                }
            }
        }
        // Null here (no drawable, or out of memory) makes onDraw draw nothing.
        return result;
    }

    private void updateShader() {
        // Called from the super constructor before setup: defer until the constructor finishes.
        if (!this.initialized) {
            this.pendingRefresh = true;
            return;
        }
        if (this.bitmap != null) {
            // Centred on the view, so the gradient's colours turn around the arc's centre.
            sweepGradient = new SweepGradient(getWidth() / 2, getHeight() / 2,
                    gradientColors, null);
            gradientMatrix = new Matrix();

            this.bitmapShader = new BitmapShader(this.bitmap,
                    Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.imagePaint.setAntiAlias(true);
            this.imagePaint.setShader(this.bitmapShader);

            this.progressPaint.setStyle(Paint.Style.STROKE);
            this.progressPaint.setAntiAlias(true);
            this.progressPaint.setColor(this.borderColor);
            this.progressPaint.setStrokeWidth(this.borderWidth);
            this.progressPaint.setStrokeCap(Paint.Cap.ROUND);

            this.borderPaint = new Paint();
            this.borderPaint.setAntiAlias(true);
            this.borderPaint.setStyle(Paint.Style.STROKE);
            this.borderPaint.setStrokeWidth(this.borderWidth);
            this.borderPaint.setColor(Color.parseColor(borderColorName));
            this.borderPaint.setStrokeCap(Paint.Cap.ROUND);

            this.bitmapHeight = bitmap.getHeight();
            this.bitmapWidth = bitmap.getWidth();

            // E.g. a 200 by 200 view with border 10 gives outerRect 10,10 to 190,190 (180 wide)
            // and innerRect 5,5 to 175,175 (170 wide), so radius is 85.
            this.outerRect.set(this.borderWidth, this.borderWidth,
                    this.getWidth() - this.borderWidth,
                    this.getHeight() - this.borderWidth);
            this.innerRect.set((this.borderWidth / 2), this.borderWidth / 2,
                    this.outerRect.width() - this.borderWidth / 2,
                    this.outerRect.height() - this.borderWidth / 2);

            // Half the smaller side, so the circle fits inside innerRect.
            this.radius = Math.min((this.innerRect.height() / 2.0F),
                    (this.innerRect.width() / 2.0F));

            updateMatrix();
            invalidate();
        }
    }

    private void updateMatrix() {
        float dy = 0.0F;
        this.shaderMatrix.set(null);
        float scale;
        float dx;
        // Compares aspect ratios by cross-multiplying: a bitmap relatively wider than innerRect is
        // scaled to its height and centred horizontally, otherwise it is scaled to its width and
        // centred vertically, as in centre crop.
        if (this.bitmapWidth * this.innerRect.height() > this.innerRect.width()
                * this.bitmapHeight) {
            scale = this.innerRect.height() / this.bitmapHeight;
            dx = (this.innerRect.width() - scale * this.bitmapWidth) * 0.5f;
        } else {
            scale = this.innerRect.width() / this.bitmapWidth;
            dy = (this.innerRect.height() - scale * this.bitmapHeight) * 0.5f;
            dx = 0.0f;
        }

        // E.g. a 400 by 200 bitmap in a 170 square: scale 0.85 and dx -85; adding 0.5 and casting
        // gives -84, and a border of 10 adds 15 to both offsets.
        this.shaderMatrix.setScale(scale, scale);
        this.shaderMatrix.postTranslate(
                (int) (dx + 0.5f) + this.borderWidth * 3 / 2,
                (int) (dy + 0.5f) + this.borderWidth * 3 / 2);

        this.bitmapShader.setLocalMatrix(this.shaderMatrix);
    }

    public int getBorderColor() {
        return this.borderColor;
    }

    public int getBorderWidth() {
        return this.borderWidth;
    }

    @Override
    public ScaleType getScaleType() {
        return SCALE_TYPE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shader and paints exist only after an image has been set, so nothing is drawn before
        // that.
        if (getDrawable() != null && bitmap != null) {
            //画图片
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius,
                    imagePaint);

            //画边框
            if (borderWidth != 0) {
                // Angles run clockwise from the right, so starting at 120 and sweeping 300 leaves
                // a 60-degree gap centred at the bottom.
                canvas.drawArc(outerRect, 120, 300, false, borderPaint);

                // Moving the gradient's start from 0 to 115 degrees puts its seam just before the
                // arc's 120-degree start, so the colours run along the arc.
                gradientMatrix.setRotate(115, getWidth() / 2, getHeight() / 2);//渐变颜色绕中心旋转115度
                sweepGradient.setLocalMatrix(gradientMatrix);
                progressPaint.setShader(sweepGradient);
                if(progress != 0){
                    canvas.drawArc(outerRect, 120, progress, false, progressPaint);
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller offered size for both sides; e.g. 300 by 200 becomes 200 by 200.
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(Math.min(w, h), Math.min(w, h));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw,
                                 int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangles, radius and gradient centre depend on the size, so they are rebuilt.
        updateShader();
    }

    public void setBorderColor(int color) {
        if (color == this.borderColor) {
            return;
        }

        this.borderColor = color;
        // Only the paint colour changes; the rectangles and shader stay as they are.
        this.progressPaint.setColor(this.borderColor);

        invalidate();
    }

    public void setBorderWidth(int borderWidth) {
        if (borderWidth == this.borderWidth) {
            return;
        }

        this.borderWidth = borderWidth;
        // Width affects the rectangles, stroke widths and shader offset, so everything is rebuilt.
        updateShader();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // Kept separately because the circle is painted from this bitmap through the shader, not
        // by ImageView.
        this.bitmap = bitmap;
        updateShader();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        this.bitmap = drawableToBitmap(drawable);
        updateShader();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Read back after the super call has loaded the resource into a drawable.
        this.bitmap = drawableToBitmap(getDrawable());
        updateShader();
    }

    public void setProgress(int progress) {
        // Multiplies by 3 so 0 to 100 maps onto the 300-degree track; e.g. 50 gives 150 degrees.
        this.progress = (int)(progress*3.0);
        postInvalidate();
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // CENTER_CROP is already set by the constructor, so it is accepted with no change; any
        // other type throws.
        if (scaleType != SCALE_TYPE) {
            throw new IllegalArgumentException(String.format(
                    "ScaleType %s not supported.", scaleType));
        }
    }
}
