/*
 * Sizes an ImageView so that its drawable keeps its own aspect ratio, with an optional cap set by
 * a fraction of an ancestor's size. The constructor reads five styled attributes once into final
 * fields. onMeasure first takes padding off the offered size. It then narrows that room when
 * customProperties finds a target id and a ratio other than 1. Last, it derives the missing
 * dimension, or both, from the drawable's intrinsic size and passes EXACTLY specs to ImageView's
 * own measuring. A case it cannot compute falls back to the specs it was given.
 */
package frog.makcrit.mak.plekenture;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{

  /**
   * Fraction of the target ancestor's width that caps this view, padding excluded. It defaults to
   * 1.0, which on its own does not turn the cap on.
   */
  private final double widthRatio;
  private final double heightRatio;
  /**
   * Id of the ancestor used for the cap. -1 means no target is set, and customProperties then
   * stays false.
   */
  private final int targetViewId;
  /**
   * Both flags come from the same integer attribute, so setting both bits makes the view fit the
   * drawable inside the room in both directions.
   */
  private final boolean matchWidth;
  private final boolean matchHeight;

  /**
   * This is the constructor the framework calls when it inflates the view from XML. It passes 0 as
   * the default style.
   */
  public AspectRatioImageView( Context context, AttributeSet atts )
  {
    this( context, atts, 0 );
  }

  public AspectRatioImageView( Context context, AttributeSet atts, int defaultStyle )
  {
    super( context, atts, defaultStyle );

    // Attributes are read only here into final fields, so a later change to them has no effect on
    // this instance.
    TypedArray a = context.obtainStyledAttributes( atts, R.styleable.AspectRatioImageView, defaultStyle, 0 );

    // Bit 0x01 turns on matchWidth and bit 0x02 turns on matchHeight. The default of 0 sets
    // neither flag, and onMeasure then behaves like a plain ImageView.
    this.matchWidth = ( a.getInt( 0, 0 ) & 0x01 ) == 0x01;
    this.matchHeight = ( a.getInt( 0, 0 ) & 0x02 ) == 0x02;
    this.targetViewId = a.getResourceId( 2, -1 );
    this.widthRatio = a.getFloat( 3, 1.0f );
    this.heightRatio = a.getFloat( 1, 1.0f );

    // The TypedArray has to be recycled after all reads and must not be used after this call.
    a.recycle();

  }

  @Override
  protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
  {

    int widthMode = MeasureSpec.getMode( widthMeasureSpec );
    int heightMode = MeasureSpec.getMode( heightMeasureSpec );

    int width = MeasureSpec.getSize( widthMeasureSpec );
    int height = MeasureSpec.getSize( heightMeasureSpec );

    // The padding is taken off before any ratio maths and added back to each final size, so the
    // drawable scales within the content area only.
    int hPadding = this.getPaddingLeft() + this.getPaddingRight();
    int vPadding = this.getPaddingTop() + this.getPaddingBottom();

    // start from the given size minus the padding
    double maxWidth = ( double ) ( MeasureSpec.getSize( widthMeasureSpec )
        - hPadding );

    double maxHeight = ( double ) ( MeasureSpec.getSize( heightMeasureSpec ) - vPadding );

    if ( customProperties() )
    {

      // limit the size by a fraction of the ancestor with the target id
      ViewParent parent = this.getParent();

      // Walks up the parent chain until the target id matches; the loop ends at the first parent
      // that is not a view (the window root's), so a missing target leaves the limits unchanged.
      for ( View sibling = parent instanceof View ? ( View ) parent : null; sibling != null;
          sibling = parent instanceof View ? ( View ) parent : null )
      {
        if ( sibling.getId() == targetViewId )
        {

          ViewGroup.LayoutParams layoutParameters = sibling.getLayoutParams();

          if ( layoutParameters != null )
          {

            // A positive layout width wins over the measured width. With width 400, ratio 0.5 and
            // padding 20, the cap becomes 400 * 0.5 - 20 = 180.
            double lpWidth = ( layoutParameters.width > 0 ? layoutParameters.width
                : sibling.getMeasuredWidth() )
                * this.widthRatio - hPadding;

            double lpHeight = ( layoutParameters.height > 0 ? layoutParameters.height
                : sibling.getMeasuredHeight() )
                * this.heightRatio - vPadding;

            // The cap can only shrink the room. A cap of zero or less, such as from an ancestor
            // not yet measured, is ignored.
            if ( ( lpWidth > 0.0 ) && ( maxWidth > lpWidth ) )
            {
              maxWidth = lpWidth;
            }

            if ( ( lpHeight > 0.0 ) && ( maxHeight > lpHeight ) )
            {
              maxHeight = lpHeight;
            }

          }

          // The search stops at the first ancestor with the target id, even if it has no layout
          // params.
          break;

        }

        parent = sibling.getParent();

      }

    }

    // do we have a valid drawable?
    Drawable drawable = this.getDrawable();

    // Without a drawable there is no intrinsic ratio to keep, so the specs go to ImageView
    // unchanged.
    if ( drawable != null )
    {
      if ( this.matchWidth && this.matchHeight )
      {

        double intrinsicWidth = ( double ) drawable.getIntrinsicWidth();
        double intrinsicHeight = ( double ) drawable.getIntrinsicHeight();

        // Drawables with no intrinsic size report -1, so they take the fallback path.
        if ( ( intrinsicWidth > 0 ) && ( intrinsicHeight > 0 ) )
        {

          double widthRatio = Math.abs( maxWidth / intrinsicWidth );
          double heightRatio = Math.abs( maxHeight / intrinsicHeight );

          // The smaller scale makes the image fit both limits. With room 300x200 and a drawable
          // 100x50, the scales are 3 and 4, 3 is chosen, and the result is 300x150 plus padding.
          double ratio = Math.min( widthRatio, heightRatio );

          // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
          double w = ( intrinsicWidth * ratio ) + 0.5;
          double h = ( intrinsicHeight * ratio ) + 0.5;

          int finalWidth = ( ( int ) w ) + hPadding;
          int finalHeight = ( ( int ) h ) + vPadding;

          super.onMeasure( MeasureSpec.makeMeasureSpec( finalWidth,
              MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec(
              finalHeight, MeasureSpec.EXACTLY ) );

        }
        else
        {
          super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }

      }
      else if ( this.matchWidth )
      {

        double intrinsicWidth = ( double ) drawable.getIntrinsicWidth();

        if ( intrinsicWidth > 0 )
        {
          // The width spec stays as given and only the height is derived. With maxWidth 200 and a
          // drawable 100x50, h is 100.5, which gives 100 plus the vertical padding.
          double h = ( ( maxWidth * ( double ) drawable
              .getIntrinsicHeight() ) / intrinsicWidth ) + 0.5;

          int heightSpec = MeasureSpec.makeMeasureSpec(
              ( ( int ) h ) + vPadding, MeasureSpec.EXACTLY );

          super.onMeasure( widthMeasureSpec, heightSpec );

        }
        else
        {
          super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }

      }
      else if ( this.matchHeight )
      {

        double intrinsicHeight = ( double ) drawable.getIntrinsicHeight();

        if ( intrinsicHeight > 0 )
        {

          // The mirror of the width case: the height spec is kept and the width follows the
          // drawable's ratio.
          double w = ( ( maxHeight * ( double ) drawable
              .getIntrinsicWidth() ) / intrinsicHeight ) + 0.5;

          int widthSpec = MeasureSpec.makeMeasureSpec(
              ( ( int ) w ) + hPadding, MeasureSpec.EXACTLY );

          super.onMeasure( widthSpec, heightMeasureSpec );

        }
        else
        {
          super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        }

      }
      else
      {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
      }

    }
    else
    {
      super.onMeasure( widthMeasureSpec, heightMeasureSpec );
    }

  }

  /**
   * Returns true only when a target id is set and at least one ratio differs from 1.0. Otherwise
   * the ancestor walk is skipped.
   */
  private boolean customProperties()
  {
    return ( targetViewId != -1 )
        && ( ( widthRatio != 1.0 ) || ( heightRatio != 1.0 ) );
  }

}
