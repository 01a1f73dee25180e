/*
 * Draws one offer as a banner strip with an optional icon, a title, a reward text and a
 * description that cross-fades from one wrapped line to the next every few seconds. Measuring
 * fixes the height at 50 dp, except when the spec is exact and the ad type is not 2. For ad type 2
 * it also resizes the shared icon size and shrinks the text to fit. Touch and center/enter keys
 * track a pressed state, and a release while pressed opens a popup overlay on the activity's
 * content; the overlay closes itself after five seconds or when tapped. The popup's button may
 * queue a download or open a market link, then runs a two-phase icon animation during which clicks
 * are disabled. The timer exists only between attach and detach, and setBanner must be called
 * before any popup opens.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.wiyun.offer.locale.Strings;
import com.wiyun.offer.model.Offer2;
import com.wiyun.offer.model.OfferDatabase;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The parent must be an OfferBanner, because drawing casts getParent() to it. The context must be
 * an Activity, because the popup casts getContext() to one.
 */
class AdContainer extends View {
	
	private final Offer2 ad;
	
	/**
	 * Starts at 40 px. It sizes and positions the icon in drawAd, gives the pivot and size of the
	 * animations, and feeds the title width.
	 */
	private static int iconSize = 40;

	private static final Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	
	/**
	 * Used only in the unpressed state; the pressed state always paints an orange fill with black
	 * text.
	 */
	private int bgColor = Color.BLACK;
	private int textColor = Color.WHITE;
	
	/**
	 * Shared by the title, the description and the reward text, so fitTextSize changes the size of
	 * all three.
	 */
	private Paint paint;
	/**
	 * The description wrapped once, at the text width of the first draw, and reused on every later
	 * frame.
	 */
	private String[] lines;
	/**
	 * Index into lines of the line currently shown; the cross-fade moves it forward and wraps it
	 * back to 0.
	 */
	private int lineIndex;
	private long lastSwitchTime;
	/**
	 * True only during the one-second cross-fade between two description lines.
	 */
	private boolean scrolling;
	private long scrollStartTime;

	/**
	 * Runs the popup's auto-dismiss task; created on attach and cancelled on detach.
	 */
	private Timer timer;
	private TimerTask dismissTask;
	
	/**
	 * Non-null only while the popup overlay is attached to the activity.
	 */
	private PopupLayout popup;
	private boolean popupShowing;
	
	private OfferBanner banner;
	
	/**
	 * With a null ad the view is neither focusable nor clickable, and onDraw skips drawAd, so it
	 * shows nothing of its own.
	 */
	public AdContainer(Context context, Offer2 ad) {
		super(context);
		
		this.ad = ad;
		if(ad != null) {
			setFocusable(true);
			setClickable(true);
		}
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTypeface(typeface);
		paint.setTextSize(getTextSize());
		paint.setFakeBoldText(true);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A new Timer is made on every attach because a cancelled Timer cannot schedule tasks
		// again.
		timer = new Timer();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the icon animation and frees the loading bitmap; drawAd decodes it again the next
		// time phase 0 ends.
		animating = false;
		timer.cancel();
		
		if(loadingIcon != null && !loadingIcon.isRecycled()) {
			loadingIcon.recycle();
		}
		loadingIcon = null;
				
		super.onDetachedFromWindow();
	}
	
	public void setTextColor(int color) {
		textColor = color;
		postInvalidate();
	}
	
	/**
	 * A raw pixel size, because Paint text sizes are in pixels; for ad type 2, fitTextSize
	 * overrides it during measuring.
	 */
	private float getTextSize() {
		return 14;
	}
	
	public void setBackgroundColor(int bgColor) {
		this.bgColor = bgColor;
		postInvalidate();
	}
	
	protected Offer2 getAd() {
		return ad;
	}
	
	/**
	 * Width is taken from the spec size whatever its mode, and stays 0 only if the height comes
	 * out as 0.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int requestedWidth = 0;
		int requestedHeight = 0;

		requestedHeight = measureHeight(heightMeasureSpec);

		if (requestedHeight != 0) {
			requestedWidth = getSizeFromSpec(widthMeasureSpec);
		}
		setMeasuredDimension(requestedWidth, requestedHeight);
		if(Log.isLoggable("WiYun", Log.DEBUG)) {
			Log.d("WiYun", new StringBuilder("AdContainer.onMeasure() determined the ad to be ").append(requestedWidth).append("x").append(requestedHeight)
					.append(" pixels.").toString());
		}
	}

	private int getSizeFromSpec(int measureSpec) {
		return MeasureSpec.getSize(measureSpec);
	}
	
	/**
	 * AT_MOST and UNSPECIFIED give 50 dp, which applyDimension turns into pixels as dp times
	 * density: 50 px at density 1, 75 px at 1.5. EXACTLY keeps the spec size, except for ad type
	 * 2, which always gets 50 dp.
	 */
	private int measureHeight(int heightMeasureSpec) {
		int height;
		int specMode = MeasureSpec.getMode(heightMeasureSpec);
		int specSize = MeasureSpec.getSize(heightMeasureSpec);

		switch (specMode) {
		case MeasureSpec.AT_MOST:
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					50, getContext().getResources().getDisplayMetrics());
			break;
		case MeasureSpec.EXACTLY:
			if (ad != null && ad.getAdType() == 2) {
				height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					50, getContext().getResources().getDisplayMetrics());
			} else {
				height = specSize;
			}
			break;
		case MeasureSpec.UNSPECIFIED:
		default:
			height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					50, getContext().getResources().getDisplayMetrics());
			break;
		}

		if (ad != null && ad.getAdType() == 2) {
			// iconSize is static, so this resizes the icon for every AdContainer at once. It is
			// height minus a fifth: a 50 px view gives 50 - 10 = 40, and a 75 px view gives 75 -
			// 15 = 60.
			iconSize = (int) (height - 10f * height / 50f);
			fitTextSize(height);
		}
		return height;
	}

	/**
	 * Leaves 16 px of padding and splits the rest into two text rows, then lowers the size in
	 * steps of 2 until one line fits. For a 75 px view the target is (75 - 16) / 2 = 29, so the
	 * size starts at 29 and drops to 27, 25 and so on.
	 */
	private void fitTextSize(int height) {
		int targetHeight = (height - 16) / 2; 
		float fontSize = targetHeight;
		paint.setTextSize(fontSize);
		while(getTextHeight() > targetHeight) {
			fontSize -= 2;
			paint.setTextSize(fontSize);
		}		
	}

	private float getTextHeight() {
		float height = 0;
		FontMetrics fm = paint.getFontMetrics();
		// Ascent is negative, so descent minus ascent is the full height of one line.
		height = fm.descent - fm.ascent;
		return height;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Any exception while drawing is logged rather than thrown out of the draw pass.
		try {
			super.onDraw(canvas);
			if(ad != null) {
				drawAd(canvas);
			}
		} catch(Exception e) {
			Log.e("WiYun", "Exception raised during onDraw.", e);
		}
	}

	/**
	 * The description sits in the lower half, the title in the upper half and the reward at the
	 * upper right. The icon on the left shifts all three.
	 */
	private void drawAd(Canvas canvas) {
		
		Rect bounds = new Rect(0, 0, getWidth(), getHeight());

		// icon
		Bitmap bm = ad.getIcon();
		Rect iconBounds = null;
		Rect textBounds = null;
		Rect titleBounds = null;
		Rect rewardBounds = null;
		
		int height = bounds.height();
		// A zero height would also divide by zero in the percentage checks below.
		if(height <= 0) {
			return;
		}
		if(bm != null) {
			int w = bm.getWidth();
			int h = bm.getHeight();
			boolean isSquare = w == h;
			if (isSquare) {
				int s = w;
				// Integer percentage of the view height. For a 50 px view, a 30 px icon (60%) is
				// below 2/3 and is drawn at iconSize, as is any icon larger than iconSize.
				if (s > iconSize || ((s * 100) / height) < 67) // less than 2/3 (small view)
				{
					s = iconSize;
				}
				// The vertical centering offset is also used as the left margin and the gap before
				// the text. At a height of 50 with s of 40 it is 5, so the icon spans 5 to 45 and
				// the text starts at 50.
				int yOffset = (height - s) / 2;
				iconBounds = new Rect(bounds.left + yOffset, bounds.top + yOffset, bounds.left + yOffset
						+ s, bounds.top + yOffset + s);

				textBounds = new Rect(iconBounds.right + yOffset, bounds.bottom / 2, bounds.right, bounds.bottom);
				
				titleBounds = new Rect(iconBounds.right + yOffset, bounds.top, iconSize + (int) paint.measureText(ad.getName()) + (8 * 2), bounds.bottom / 2);

				// The reward is right-aligned: its measured width plus an 8 px margin is taken
				// from the right edge.
				rewardBounds = new Rect(bounds.right - (int) paint.measureText(ad.getRewardText()) - 8, bounds.top, 
						bounds.right , bounds.bottom / 2);
			} else {
				boolean isHorizontal = w > h;
				// For a non-square icon, the longer side decides whether it is scaled down to
				// iconSize.
				int s = (w > h ? w : h);
				if (s > iconSize || ((s * 100) / height) < 67) // less than 2/3 (small view)
				{
					s = iconSize;
					if(isHorizontal) {
						// Scales the longer side to iconSize and keeps the aspect ratio. With iconSize
						// 40, an 80x40 icon becomes 40x20.
						h = (s * h) / w;
						w = s;
					} else {
						w = (s * w) / h;
						h = s;
					}
				}
				// The horizontal offset centers the icon's width within a square as wide as the
				// view is high, and the vertical offset centers its height.
				int offsetH = (height - w) / 2;
				int offsetV = (height - h) / 2;
				iconBounds = new Rect(bounds.left + offsetH, bounds.top + offsetV, bounds.left + offsetH + w, bounds.top + offsetV + h);
				
				textBounds = new Rect(iconBounds.right + offsetH, bounds.bottom / 2, bounds.right, bounds.bottom);
				
				titleBounds = new Rect(iconBounds.right + offsetH, bounds.top, iconSize + (int) paint.measureText(ad.getName()) + 16, bounds.bottom / 2);

				rewardBounds = new Rect(bounds.right - (int) paint.measureText(ad.getRewardText()) - 40, bounds.top, bounds.right , bounds.bottom / 2);
			}
		} else {
			// Without an icon, the title and description get 8 px margins on both sides.
			textBounds = new Rect(bounds.left + 8, bounds.bottom / 2, bounds.right - 8, bounds.bottom);
			titleBounds = new Rect(bounds.left + 8, bounds.top, bounds.right - 8, bounds.bottom / 2);
			rewardBounds = new Rect(bounds.right - (int) paint.measureText(ad.getRewardText()) - 8, bounds.top, bounds.right, bounds.bottom / 2);
		}
		
		// While pressed, only the orange fill and the description are drawn; the title, the reward
		// and the focus border are left out.
		if(isPressed()) {
			drawGradientRect(canvas, bounds, 0xffffb400);
			drawScrollingText(canvas, textBounds, Color.BLACK);
		} else {
			drawGradientRect(canvas, bounds, bgColor);
			drawScrollingText(canvas, textBounds, textColor);
			drawTitle(canvas, titleBounds, textColor);
			if(!((OfferBanner) getParent()).isHidePoints()) {
				drawPrice(canvas, rewardBounds, textColor);
			}
			
			if(hasFocus()) {
				// The border is inset one pixel from the top, and the next line restores bounds.
				bounds.top += 1;
				drawBorder(canvas, bounds);
				bounds.top -= 1;
			} 
		}
		boolean animDrawn = false;
		if(iconBounds != null) {						
			// 4200 ms matches the full sequence: 200 + 400 ms of scaling plus 3600 ms of rotation.
			// Past that the animation is dropped and clicks are enabled again, even if a phase
			// change came late.
			if(animating && (SystemClock.uptimeMillis() - animStartTime) > 300 * 14) {
				animation = null;
				animating = false;
				setClickable(true);
			}
			if(animating) {				
				if(!animation.isInitialized()) {
					// The icon is treated as iconSize square inside a parent of iconSize by the
					// view height.
					animation.initialize(iconSize, iconSize, iconSize, height); // TODO check whether the height and width can be zero
				}
				long curTime = SystemClock.uptimeMillis();
	
				// getTransformation returns false once the current phase has finished; that frame
				// draws no icon, and the block below moves to the next phase.
				animDrawn = animation.getTransformation(curTime, transformation);
				if(animDrawn) {
					final Matrix matrix = canvas.getMatrix();
					canvas.save();			
					// The animation matrix is applied before the canvas's own transform, and
					// save/restore brings back the canvas state after the icon is drawn.
					matrix.preConcat(transformation.getMatrix());
					canvas.setMatrix(matrix);
					drawBitmapInRect(canvas, iconBounds, animPhase == 0 ? bm : loadingIcon);
					canvas.restore();
				}
			} else {
				drawBitmapInRect(canvas, iconBounds, bm);
			}
		}
		// when the current animation phase has ended, start the next one
		if(bm != null) {
			if(animating) {
				if(!animDrawn) {
					switch(animPhase) {
					case 0:
					{
						if(loadingIcon == null) {
							try {
								loadingIcon = ImageUtil.decodeBitmap(ImageData.loadingIcon, 0, ImageData.loadingIcon.length); 
							} catch(OutOfMemoryError e) {
								// ignore. here simply don't show the bitmap on the view.
							}
						}
						
						if(loadingIcon != null) {
							// Three full turns, 1080 degrees, around the center of a square of
							// view height, taking 3600 ms. With 36 steps each jump is 30 degrees,
							// one every 100 ms.
							final RotateAnimation ra = new RotateAnimation(0, 360 * 3, getHeight() / 2, getHeight() / 2); 
							ra.setDuration(300 * 12);
							ra.setInterpolator(new StepInterpolator(36));
							ra.setRepeatMode(-1);
							ra.setStartTime(Animation.START_ON_FIRST_FRAME);
							animation = ra;
							animPhase++;
						} else {
							animation = null;
							animating = false;
							setClickable(true);
						}
						break;
					}
					case 1:
						animation = null;
						animating = false;
						setClickable(true);
						break;
					}
				}
				// Keeps frames coming until the animation ends.
				invalidate();
			}
		}
	}

	/**
	 * Rounds progress down to a multiple of 1/steps, so the animation moves in jumps. With 36
	 * steps an input of 0.51 gives int(0.51 × 36) = 18, so the result is 0.5.
	 */
	private static class StepInterpolator implements Interpolator {
		
		private float step;
		
		public StepInterpolator(int steps) {
			this.step = 1 / (float) steps; 
		}
		
		public float getInterpolation(float input) {
			final int steps = (int) (input / this.step);
			return this.step * steps;
		}
		
	}
	
	/**
	 * Paints a solid fill, then a second layer whose shader fades from translucent white at the
	 * top to transparent. Since top is 0, the gradient spans the full height, and MIRROR repeats
	 * it beyond that.
	 */
	private static void drawGradientRect(Canvas canvas, Rect bounds, int color) {
		Paint p = new Paint();
		p.setColor(color);
		p.setAntiAlias(true);
		canvas.drawRect(bounds, p);
		
		Shader shader = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.height(), 0x66ffffff, 0x00000000, Shader.TileMode.MIRROR);
		p.setShader(shader);
		canvas.drawRect(bounds, p);
		p.setShader(null);
	}
	
	private static void drawBitmapInRect(Canvas canvas, Rect bounds, Bitmap bm) {
		Paint p = new Paint();
		p.setFilterBitmap(true);
		// The whole bitmap is scaled into bounds, and filtering smooths the scaling.
		canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), bounds, p);
	}
	
	/**
	 * One or no wrapped lines are drawn statically. With more, the view redraws every 3 s, and the
	 * first redraw more than 5 s after the last switch starts a one-second cross-fade to the next
	 * line.
	 */
	private void drawScrollingText(Canvas canvas, Rect rect, int color) {
		String text = ad.getDescription();
		if(text == null) {
			return;
		}
		paint.setColor(color);
		if(lines == null) {
			lines = wrapText(paint, text, rect.width());
			lineIndex = 0;
			lastSwitchTime = System.currentTimeMillis();
		}
		FontMetrics fm = paint.getFontMetrics();
		float lineHeight = fm.descent - fm.ascent;
		if(lines.length < 2) {
			// The y value is measured from the view top, not from rect.top. For the lower-half
			// rect, a baseline at its height minus the ascent puts the text just inside the lower
			// half.
			float y = rect.height() - (int) paint.ascent();
			for(String line : lines) {
				canvas.drawText(line, rect.left, y, paint);
				y += lineHeight;
			}
			return;
		}
		
		long curTime = System.currentTimeMillis();
		if(!scrolling && curTime > lastSwitchTime + 5000) {
			lastSwitchTime = curTime;
			scrolling = true;
			scrollStartTime = curTime;
		}
		if(!scrolling) {
			paint.setAlpha(255);
			int n = Math.min(1, lines.length - lineIndex);
			float y = rect.height() - (int) paint.ascent();
			for(int i = 0; i < n; i++) {
				canvas.drawText(lines[lineIndex + i], rect.left, y, paint);
				y += lineHeight;
			}
			postInvalidateDelayed(3000);
			return;
		}
		
		// Progress through the fade, from 1 down to 0 over 1000 ms. At 250 ms the ratio is 0.75,
		// so the old line is drawn at alpha 191 and the new line at 255 - 191 = 64.
		float ratio = Math.max(0, 1 - (curTime - scrollStartTime) / 1000f);
		paint.setAlpha((int) (255 * ratio));
		int n = Math.min(1, lines.length - lineIndex);
		float y = rect.height() + lineHeight * n;
		canvas.drawText(lines[lineIndex], rect.left, y - lineHeight * n - fm.ascent, paint);
		if(n > 1) {
			canvas.drawText(lines[lineIndex + 1], rect.left, y - fm.descent, paint);
		}
		int newLineIndex = 0;
		if(lines.length - lineIndex >= 1) {
			// Wraps to the first line after the last: with three lines, index 2 is followed by 0.
			newLineIndex = (lineIndex + 1) % lines.length;
		}
		final int newLineNum = Math.min(1, lines.length - newLineIndex);
		paint.setAlpha(255 - paint.getAlpha());
		y = rect.height();
		// y + (rect.height() - y) is just rect.height(), so the new line shares the old line's
		// baseline and the two blend in place.
		canvas.drawText(lines[newLineIndex], rect.left, y + (rect.height() - y) - fm.ascent, paint);
		if(newLineNum > 1) {
			canvas.drawText(lines[newLineIndex + 1], rect.left, y + lineHeight + (rect.height() - y)- fm.ascent, paint);
		}
		// When the fade completes, the new line becomes current and the 5 s wait starts again.
		// Until then, frames are requested every 50 ms.
		if(ratio == 0) {
			scrolling = false;
			postInvalidateDelayed(3000);
			lineIndex = newLineIndex;
			lastSwitchTime = curTime;
		} else {
			postInvalidateDelayed(50);
		}
	}
	
	/**
	 * Centers one line of text vertically in bounds. With a bounds height of 25 and a rounded-up
	 * line height of 17, the top of the text sits (25 - 17) / 2 = 4 px down.
	 */
	private void drawTitle(Canvas canvas, Rect bounds, int color) {
		int y = 0;
		FontMetrics fm = paint.getFontMetrics();
		y = (int) Math.ceil(fm.descent - fm.ascent);
		y = ((bounds.height() - y) / 2) - (int) fm.ascent;
		paint.setColor(color);
		canvas.drawText(ad.getName(), bounds.left, y, paint);
	}
	
	/**
	 * The baseline sits one line height below the view top, and the text is always yellow.
	 */
	private void drawPrice(Canvas canvas, Rect bounds, int color) {
		FontMetrics fm = paint.getFontMetrics();
		float priceY = fm.descent - fm.ascent;
		paint.setColor(Color.YELLOW);
		canvas.drawText(ad.getRewardText(), bounds.left, priceY, paint);
	}
	
	/**
	 * A 2 px orange stroke with corners rounded by 3 px.
	 */
	private static void drawBorder(Canvas c, Rect bounds) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setColor(0xffee7f27);
	    p.setStyle(Style.STROKE );
	    p.setStrokeWidth(2);
	    p.setPathEffect( new CornerPathEffect( 3 ) );

	    Path path = new Path();
	    path.addRoundRect( new RectF( bounds), 3, 3, Direction.CW );
	    c.drawPath( path, p );
	}
	
	/**
	 * Only center and enter set the pressed state; onKeyUp clears it for any key and clicks only
	 * for those two keys.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
			setPressed(true);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		setPressed(false);
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
			handleClick();
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Handles touches here instead of in onTouchEvent. DOWN is always consumed so that later MOVE
	 * and UP events arrive; MOVE marks the view pressed only while the pointer is inside, edges
	 * included; UP clicks only if the view is still pressed.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN) {
			setPressed(true);
			return true; // always capture the down event even when our super
							// says otherwise.
		}

		if (action == MotionEvent.ACTION_MOVE) {
			float x = event.getX();
			float y = event.getY();
			int thisLeft = 0;
			int thisTop = 0;
			int thisRight = getWidth();
			int thisBottom = getHeight();

			boolean xInView = !((x < thisLeft) || (x > thisRight));
			boolean yInView = !((y < thisTop) || (y > thisBottom));
			boolean eventOutside = !(xInView && yInView);
			if (eventOutside) {
				setPressed(false);
			} else {
				setPressed(true);
			}
			return true;
		}

		if (action == MotionEvent.ACTION_UP) {
			if (isPressed()) {
				handleClick();
			}
			setPressed(false);
			return true;
		}

		return super.dispatchTouchEvent(event);
	}
	
	public void setPressed(boolean pressed) {
		// Repaints only when the state actually changes.
		if (isPressed() != pressed) { // changed
			super.setPressed(pressed);
			invalidate();
		}
	}
	
	private void handleClick() {
		// isClickable is false while the icon animation runs, which blocks popups until it ends.
		if (ad != null && isClickable()) {
			if (isPressed()) {
				setPressed(false);
			}
			openPopup();
		}
	}

	private void openPopup() {
		showPopup();
	}

	private boolean animating;
	private Animation animation;
	private int animPhase;
	private long animStartTime;
	private Transformation transformation = new Transformation();
	private Bitmap loadingIcon;
	/**
	 * Applies only to ad type 2 with an icon. Phase 0 grows the icon to 1.2x over 200 ms, then
	 * shrinks it to nothing over the next 400 ms, both around the icon's center. animStartTime
	 * feeds the 4200 ms cap in drawAd.
	 */
	private void startAnimation() {
		if(ad.getAdType() == 2 && ad.getIcon() != null) {
			animating = true;
			setClickable(false);
			animPhase = 0;
			AnimationSet set = new AnimationSet(getContext(), null);
			ScaleAnimation sa1 = new ScaleAnimation(1, 1.2f, 1, 1.2f, iconSize / 2, iconSize / 2); 
			sa1.setDuration(300 * 2 / 3);
			sa1.setInterpolator(new DecelerateInterpolator());
			set.addAnimation(sa1);
			ScaleAnimation sa2 = new ScaleAnimation(1.2f, 0, 1.2f, 0, iconSize / 2, iconSize / 2); 
			sa2.setDuration(300 * 4 / 3);
			sa2.setInterpolator(new AccelerateInterpolator());
			sa2.setStartOffset(300 * 2 / 3);
			set.addAnimation(sa2);
			set.setStartTime(Animation.START_ON_FIRST_FRAME);
			animation = set;
			animStartTime = SystemClock.uptimeMillis();
			invalidate(); 
		}
	}
	
	/**
	 * Greedy wrap. Lines end at '\n' or '\r', or when the text from start up to i no longer fits
	 * in the width minus the width of "0". A width break falls after the last '-' or '/' or the
	 * last word seen since start; with none, it falls before i - 1, which moves to the next line.
	 * Null text gives null.
	 */
	private static String[] wrapText(Paint p, String text, float maxLineWidth) {
		String[] lines = null;
		if(text != null) {
			LinkedList<String> list = new LinkedList<String>();
			boolean lastLineEmpty = true;
			int lastNonSpace = 0;
			int lastMarker = 0;
			final char[] chars = text.toCharArray();
			float lineWidth = maxLineWidth - p.measureText("0");
			int start = 0;
			for(int i = 0; i < chars.length; i++) {
				boolean newMarker = chars[i] == '-' || chars[i] == '/';
				boolean isSpace = chars[i] == ' ';
				boolean isLineFeed = chars[i] == '\n';
				boolean isCarriageReturn = chars[i] == '\r';
				boolean isLineBreak = (isLineFeed || isCarriageReturn);
				float wid = p.measureText(chars, start, i - start);
				if(isLineBreak || wid > lineWidth) {
					int end = 0;
					if(isLineBreak) {
						end = i;
					} else {
						end = lastMarker > start ? lastMarker : i - 1;
					}
					// The first line, and any line after a line break, loses only trailing
					// whitespace; lines that start after a width break are trimmed at both ends.
					list.add(trimLine(text.substring(start, end), lastLineEmpty));
					if(isLineBreak) {
						lastLineEmpty = true;
						// The break character is left out of both lines, since start moves past
						// it.
						start = end + 1;
						if(isLineFeed) {
							// A '\n' also adds an empty line after the line; a '\r' does not.
							list.add("");
						}
					} else {
						lastLineEmpty = false;
						start = end;
					}
				} 
				if(newMarker) {
					lastMarker = i + 1;
				}
				if(isSpace) {
					// lastNonSpace is the index of the last non-space character, so a space moves the
					// break point to just after the preceding word. For "ab cd" it becomes 2.
					lastMarker = lastNonSpace + 1;
				} else {
					lastNonSpace = i;
				}
			}
			list.add(trimLine(text.substring(start), lastLineEmpty));
			lines = new String[list.size()];
			list.toArray(lines);
		}
		return lines;
	}
	
	/**
	 * With trimStart, only trailing characters at or below ' ' are removed, and a line that would
	 * shrink to a single character is left as it is; otherwise String.trim removes both ends.
	 */
	private static String trimLine(String line, boolean trimStart) {
		if(trimStart) {
			int last;
			for (last = line.length() - 1; last >= 0 && line.charAt(last) <= ' '; last--)
				;
			if (last > 0) {
				line = line.substring(0, last + 1);
			}
		} else {
			line = line.trim();
		}
		return line;
	}
	
	/**
	 * Cancels any pending auto-dismiss first and purges it from the timer queue. The popup then
	 * pauses the banner's refresh timer, and hidePopup resumes it. The popup content is the size
	 * of this view, with a 120 x 35 dp button at its right edge.
	 */
	private void showPopup() {
		if(dismissTask != null) {
			dismissTask.cancel();
			timer.purge();
		}
		if (popupShowing) {
			return;
		}
		popupShowing = true;
		banner.updateRefreshTimer(false);
		
		Activity baseActivity = (Activity) getContext();
		popup = new PopupLayout(baseActivity);
		int popupWidth = getWidth(), popupHeight = getHeight();
		
		FrameLayout popupContent = new FrameLayout(baseActivity);
		popupContent.setBackgroundDrawable(DrawableUtil.createBackground());
		FrameLayout.LayoutParams params;
		params = new FrameLayout.LayoutParams(popupWidth, popupHeight);
		params.gravity = Gravity.FILL;
		popup.addView(popupContent, params);
		
		
		Button button = new Button(baseActivity);
		Drawable background = Drawable.createFromStream(new ByteArrayInputStream(ImageData.buttonBackground), null);
		button.setBackgroundDrawable(background);
		button.setText(Strings.get(17));
		params = new FrameLayout.LayoutParams(dpToPx(120), dpToPx(35));
		params.gravity = Gravity.RIGHT;
		params.setMargins(10, 12, 12, 10);
		popupContent.addView(button, params);
		button.setOnClickListener(new OnClickListener() {

			// Only URLs with an apk extension are acted on. A market URL is opened only when the
			// objective is above 0, and the offer is then stored, marked pending and reported. Any
			// other apk URL is refused while an offer is current, and is saved and submitted only
			// when the manager is idle. The day limit and the current-offer check return early;
			// every other path animates and hides the popup.
			public void onClick(View v) {
				final String ext = ImageUtil.getFileExtension(ad.getUrl());
				if ("apk".equalsIgnoreCase(ext)) {
					final String id = ad.getId();
					if (id == null) {
						return;
					}
					// A day limit of zero or less means no limit. Reaching the limit shows a toast
					// and returns with the popup still open.
					int dayLimit = WiOffer.getDayLimit();
					if (dayLimit > 0) {
						int downloadsToday = OfferDatabase.getDownloadCountToday();
						if (downloadsToday >= dayLimit) {
							Toast.makeText(WiOffer.getContext(), Strings.get(10), Toast.LENGTH_SHORT).show();
							return;
						}
					}
					// The offer saved or queued is a new Offer2 holding the listed fields taken
					// from the ad shown.
					Offer2 offer = new Offer2();
					offer.setId(ad.getId());
					offer.setName(ad.getName());
					offer.setPackageName(ad.getPackageName());
					offer.setUrl(ad.getUrl());
					offer.setType(ad.getType());
					offer.setObjective(ad.getObjective());
					offer.setBonus(ad.getBonus());
					if (ad.getUrl().startsWith("market")) {
						int objective = ad.getObjective();
						if (objective > 0) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(ad.getUrl()));
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							WiOffer.getContext().startActivity(i);
							WiOffer.putOffer(offer);
							OfferDatabase.updateOfferStatusPending(ad.getId(), 1);

							OfferHttpClient.reportOfferCheck(ad.getId(), "download");
						}
					} else {
						if (OfferManager.currentOffer() != null) {
							Toast.makeText(WiOffer.getContext(), Strings.get(7), Toast.LENGTH_SHORT)
									.show();
							return;
						}

						if(OfferManager.isIdle()) {
							OfferDatabase.saveOffer(offer);
							OfferManager.submit(offer);
							Toast.makeText(WiOffer.getContext(), Strings.get(12) + offer.getName(), Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
				startAnimation();
				hidePopup();
			}
			
		});
		
		
		popup.setFocusable(true);
		popup.setFocusableInTouchMode(true);
		// A tap anywhere on the overlay outside the button closes it, and the focus request lets
		// key events reach the overlay.
		popup.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hidePopup();
			}
		});
		popup.requestFocus();

		params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.FILL_VERTICAL;
		// Added on top of the activity's existing content rather than inside this view's own
		// parent.
		baseActivity.addContentView(popup, params);
		// The timer task runs on the Timer thread, so removing the popup is posted to the UI
		// thread, where view changes must happen.
		dismissTask = new TimerTask() {

			@Override
			public void run() {
				Activity act = (Activity) getContext();
				act.runOnUiThread(new Runnable() {

					public void run() {
						hidePopup();
					}
				});
			}
		};
		timer.schedule(dismissTask, 5000);
	}
	
	
	
	/**
	 * Called by the button, by a tap on the overlay and by the timer. When no popup is attached it
	 * only purges the timer and resumes the banner's refresh.
	 */
	private void hidePopup() {
		if (popup != null) {
			ViewGroup parent = (ViewGroup) popup.getParent();
			parent.removeView(popup);
			popup = null;
			popupShowing = false;
		}
		timer.purge();
		banner.updateRefreshTimer(true);
	}
	
	public void setBanner(OfferBanner banner) {
		this.banner = banner;
	}
	
	/**
	 * Converts density-independent pixels to pixels: at density 1.5, 120 dp becomes 180 px.
	 */
	private int dpToPx(int dp) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
}
