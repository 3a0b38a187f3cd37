/*
 * An ImageView that the user can pinch-zoom between 1x and 3x and drag while zoomed, drawn through
 * an image matrix. onMeasure fits and centres the drawable once and records the fitted size in
 * origWidth and origHeight. onTouch passes every event to the base view for press state, to the
 * scale detector, whose listener rescales the matrix, and to its own drag and click logic. After
 * each change fixTransform clamps the translation, so an image larger than the view leaves no gap
 * at an edge and a smaller one stays inside it.
 */
package ru.melsatix.android.view.content;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import ru.melsatix.android.controller.App;

public class TouchImageView extends ImageView implements OnTouchListener
{

	// Матрица преобразования изображения
	private Matrix matrix;

	// Текущий режим Touch
	private int mode = NONE;

	// Режимы для текущей матрицы
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	// Максимальное смещение пальца, при котором касание считается кликом
	private static final int CLICK = 3;

	// Минимальный и максимальный Zoom
	private static final float MIN_SCALE = 1f;
	private static final float MAX_SCALE = 3f;

	// Уровень zoom
	private float saveScale = 1f;

	// Текущая позиция Touch
	private PointF last = new PointF();

	// Начальная позиция Touch
	private PointF start = new PointF();

	// Исходные размер изображения
	private float origWidth, origHeight;

	private int viewWidth, viewHeight, oldMeasuredHeight;

	// Нужен для преобразования матрицы
	private float[] matrixValues;

	private ScaleGestureDetector scaleGestureDetector;

	/**
	 * Конструкторы:
	 */
	public TouchImageView(Context context)
	{
		super(App.getContext());
		initView();
	}

	public TouchImageView(Context context, AttributeSet attrs)
	{
		super(App.getContext(), attrs);
		initView();
	}

	public TouchImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(App.getContext(), attrs, defStyle);
		initView();
	}

	private void initView()
	{
		setClickable(true);
		scaleGestureDetector = new ScaleGestureDetector(
				App.getContext(),
				new ScaleListener()
		);
		matrix = new Matrix();
		matrixValues = new float[9];
		setImageMatrix(matrix);
		setScaleType(ImageView.ScaleType.MATRIX);
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// Клик вызывается ниже, поэтому сбрасываем нажатие без повторного клика
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			onTouchEvent(cancel);
			// The copy comes from the MotionEvent pool, so it is recycled once the base view has
			// seen it.
			cancel.recycle();
		}
		else
		{
			onTouchEvent(event);
		}
		// The detector sees every event before the switch, so onScaleBegin can set ZOOM before
		// ACTION_MOVE checks for DRAG.
		scaleGestureDetector.onTouchEvent(event);
		PointF current = new PointF(event.getX(), event.getY());

		switch (event.getAction())
		{
			// Палец коснулся Touch View
			case MotionEvent.ACTION_DOWN:
			{
				last.set(current);
				start.set(last);
				mode = DRAG;
				break;
			}
			// Палец перемещается на Touch View
			case MotionEvent.ACTION_MOVE:
			{
				// Если у нас режим DRAG, сдвигаем изображение для соответствия позиции пальца
				if (canScrollHor((int) (current.x - last.x)))
				{
					if (mode == DRAG)
					{
						// Расчитываем delta между текущей и предыдущей позицией пальца
						float deltaX = current.x - last.x;
						float deltaY = current.y - last.y;

						// Where the zoomed content is no larger than the view on an axis, the
						// delta becomes 0; at zoom 1 the fitted image never exceeds the view on
						// either axis, so nothing moves.
						float fixTransX = getFixDragTransform(deltaX, viewWidth, origWidth * saveScale);
						float fixTransY = getFixDragTransform(deltaY, viewHeight, origHeight * saveScale);

						matrix.postTranslate(fixTransX, fixTransY);
						// Pulls back any overshoot, so a fast swipe stops at the edge.
						fixTransform();
						// last advances only after a drag step, so deltas stay per-move, while
						// start keeps the down point for the click test.
						last.set(current.x, current.y);
					}
				}
				else
				{
					// A move whose horizontal delta truncates to 0, or that would go past the left
					// or right edge, is reported unhandled and the matrix is not reapplied.
					return false;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				// Отпускание пальца
				// Если события Touch было мало, будем считать что это клик по кнопке, иначе перемещение
				mode = NONE;
				int xDiff = (int) Math.abs(current.x - start.x);
				int yDiff = (int) Math.abs(current.y - start.y);
				// Example: down at (100,100) and up at (103,98) gives diffs 3 and 2, both within
				// CLICK, so a click fires; up at (104,100) gives no click.
				if (xDiff <= CLICK  && yDiff <= CLICK ) {
					performClick();
				}
				break;
			}
			// Когда один из пальцев отпускается от экрана, выходим из текущего режима
			case MotionEvent.ACTION_POINTER_UP:
			{
				mode = NONE;
				break;
			}
		}
		// Reapplied for every handled event, which also covers the zoom changes the listener made
		// to the matrix.
		setImageMatrix(matrix);
		invalidate();

		return true;
	}

	// Определяет кол-во пикселей которые нужно сдвинуть чтобы выровнять изображение
	void fixTransform()
	{
		// Reads the current translation and posts the per-axis correction from getFixTransform,
		// measured against the content size at the current zoom.
		matrix.getValues(matrixValues);

		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];

		float fixTransX = getFixTransform(transX, viewWidth, origWidth * saveScale);
		float fixTransY = getFixTransform(transY, viewHeight, origHeight * saveScale);

		if (fixTransX != 0 || fixTransY != 0)
			matrix.postTranslate(fixTransX, fixTransY);
	}

	/**
	 * Returns the shift that brings trans back into range: 0..viewSize-contentSize when the
	 * content fits, viewSize-contentSize..0 when it overflows. Example: view 1000 and content 1500
	 * give -500..0, so trans 20 returns -20 and -600 returns 100; with content 600 the range is
	 * 0..400 and trans 450 returns -50.
	 */
	private static float getFixTransform(float trans, float viewSize, float contentSize)
	{
		float minTrans, maxTrans;
		if (contentSize <= viewSize)
		{
			minTrans = 0;
			maxTrans = viewSize - contentSize;

		} else
		{
			minTrans = viewSize - contentSize;
			maxTrans = 0;
		}
		if (trans < minTrans)
		{
			return -trans + minTrans;
		}
		else if (trans > maxTrans)
		{
			return -trans + maxTrans;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * True when a step of that sign still has room: a negative step while the right edge lies past
	 * the view's right side, a positive step while the left edge lies left of 0; a zero direction
	 * always gives false.
	 */
	public boolean canScrollHor(int direction)
	{
		return ((direction < 0 && matrixValues[Matrix.MTRANS_X] > -origWidth * saveScale + viewWidth) || (direction > 0 && matrixValues[Matrix.MTRANS_X] < 0));
	}

	private static float getFixDragTransform(float delta, float viewSize, float contentSize)
	{
		if (contentSize <= viewSize)
		{
			return 0;
		}
		return delta;
	}

	// Обрабатывает настройку размера и позиции изображения
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Taken straight from the specs, so these are the sizes the parent offered, not the
		// measured dimensions.
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		if (oldMeasuredHeight == viewWidth && oldMeasuredHeight == viewHeight || viewWidth == 0 || viewHeight == 0)
			return;
		oldMeasuredHeight = viewHeight;

		// Only at zoom 1 is the image refit; a remeasure while zoomed keeps the user's matrix and
		// only clamps it.
		if (saveScale == 1f)
		{
			Drawable drawable = getDrawable();
			if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
				return;

			int bmWidth = drawable.getIntrinsicWidth();
			int bmHeight = drawable.getIntrinsicHeight();

			float scaleX = (float) viewWidth / (float) bmWidth;
			float scaleY = (float) viewHeight / (float) bmHeight;
			// Example: view 1080x1920 and drawable 540x540 give scales 2 and about 3.56, so 2 is
			// used; the image is 1080x1080, redundantYSpace (1920-1080)/2 = 420, redundantXSpace
			// 0, and origWidth and origHeight both 1080.
			float scale = Math.min(scaleX, scaleY);
			matrix.setScale(scale, scale);

			// Центрируем изображение
			float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
			float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
			redundantYSpace /= (float) 2;
			redundantXSpace /= (float) 2;

			matrix.postTranslate(redundantXSpace, redundantYSpace);

			origWidth = viewWidth - 2 * redundantXSpace;
			origHeight = viewHeight - 2 * redundantYSpace;
			setImageMatrix(matrix);
		}
		// Also reached while zoomed, so a size change clamps the existing translation to the new
		// bounds.
		fixTransform();
	}

	/*
		Listen for events involving in ScaleGestureDetector
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			// ZOOM stops ACTION_MOVE from dragging for the rest of this gesture.
			mode = ZOOM;
			return true;
		}

		// Происходит процесс Zoom
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			float mScaleFactor = detector.getScaleFactor();
			float origScale = saveScale;

			saveScale *= mScaleFactor;

			// Ограничиваем величину zoom чтобы не заехать за границы
			if (saveScale > MAX_SCALE)
			{
				saveScale = MAX_SCALE;
				// The factor is recomputed so the matrix lands exactly on the bound: from 2.5 with
				// factor 1.5, saveScale would be 3.75, so it becomes 3 and the factor 3/2.5 = 1.2.
				mScaleFactor = MAX_SCALE / origScale;
			}
			else if (saveScale < MIN_SCALE)
			{
				saveScale = MIN_SCALE;
				mScaleFactor = MIN_SCALE / origScale;
			}

			// While the content fits on either axis, scaling pivots on the view centre so the
			// image stays centred; once it overflows both, it pivots on the fingers' focus point.
			if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight)
			{
				matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2f, viewHeight / 2f);
			}
			else
			{
				matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
			}

			fixTransform();

			return true;
		}
	}
}
