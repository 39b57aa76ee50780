/*
 * Binds the views of the activity_starred layout to typed fields. Either inflate method builds the
 * view tree and hands it to bind, which looks up all eight child views by ID and passes them with
 * the root to the private constructor. The root must be a LinearLayout because bind casts it. A
 * missing view stops binding with a NullPointerException naming that ID, so a returned instance
 * never has a field left unset.
 */
package us.zoom.proguard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import us.zoom.uicommon.widget.view.ZMDynTextSizeTextView;
import us.zoom.uicommon.widget.view.ZMIOSStyleTitlebarLayout;
import us.zoom.videomeetings.R;

/**
 * 指定UI的 viewBinding 类
 * 提供get方式访问XML中视图逻辑
 */
public final class ActivityStarredBinding implements ViewBinding {
  /**
   * Root that bind received; every child field below was found by a lookup under this view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ZMIOSStyleTitlebarLayout panelTitleBar;

  @NonNull
  public final ZMDynTextSizeTextView txtTitle;

  @NonNull
  public final LinearLayout viewRight;

  @NonNull
  public final LinearLayout zmStarredFragmentContainer;

  @NonNull
  public final RadioButton zmStarredRadioBtn1;

  @NonNull
  public final RadioButton zmStarredRadioBtn2;

  @NonNull
  public final ImageButton zmStarredTitleBackBtn;

  @NonNull
  public final ViewPager zmStarredViewPager;

  /**
   * Private, so instances come only from bind, which has already checked that each argument was
   * found in the layout.
   */
  private ActivityStarredBinding(@NonNull LinearLayout rootView,
      @NonNull ZMIOSStyleTitlebarLayout panelTitleBar, @NonNull ZMDynTextSizeTextView txtTitle,
      @NonNull LinearLayout viewRight, @NonNull LinearLayout zmStarredFragmentContainer,
      @NonNull RadioButton zmStarredRadioBtn1, @NonNull RadioButton zmStarredRadioBtn2,
      @NonNull ImageButton zmStarredTitleBackBtn, @NonNull ViewPager zmStarredViewPager) {
    this.rootView = rootView;
    this.panelTitleBar = panelTitleBar;
    this.txtTitle = txtTitle;
    this.viewRight = viewRight;
    this.zmStarredFragmentContainer = zmStarredFragmentContainer;
    this.zmStarredRadioBtn1 = zmStarredRadioBtn1;
    this.zmStarredRadioBtn2 = zmStarredRadioBtn2;
    this.zmStarredTitleBackBtn = zmStarredTitleBackBtn;
    this.zmStarredViewPager = zmStarredViewPager;
  }

  /**
   * Returns the same view passed to bind, typed as LinearLayout by the cast done there.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout gets no layout params from a parent and is attached nowhere.
   */
  @NonNull
  public static ActivityStarredBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityStarredBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false still lets a non-null parent supply layout params, while
    // the addView below decides attachment; attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_starred, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityStarredBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup, so after a break it holds exactly the view that was not
    // found; lookups run in field order and the first absent view ends the block.
    missingId: {
      id = R.id.panelTitleBar;
      ZMIOSStyleTitlebarLayout panelTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (panelTitleBar == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      ZMDynTextSizeTextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.viewRight;
      LinearLayout viewRight = ViewBindings.findChildViewById(rootView, id);
      if (viewRight == null) {
        break missingId;
      }

      id = R.id.zm_starred_fragment_container;
      LinearLayout zmStarredFragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (zmStarredFragmentContainer == null) {
        break missingId;
      }

      id = R.id.zm_starred_radio_btn1;
      RadioButton zmStarredRadioBtn1 = ViewBindings.findChildViewById(rootView, id);
      if (zmStarredRadioBtn1 == null) {
        break missingId;
      }

      id = R.id.zm_starred_radio_btn2;
      RadioButton zmStarredRadioBtn2 = ViewBindings.findChildViewById(rootView, id);
      if (zmStarredRadioBtn2 == null) {
        break missingId;
      }

      id = R.id.zm_starred_title_back_btn;
      ImageButton zmStarredTitleBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (zmStarredTitleBackBtn == null) {
        break missingId;
      }

      id = R.id.zm_starred_viewPager;
      ViewPager zmStarredViewPager = ViewBindings.findChildViewById(rootView, id);
      if (zmStarredViewPager == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded; a root that is not a LinearLayout fails
      // here with ClassCastException.
      return new ActivityStarredBinding((LinearLayout) rootView, panelTitleBar, txtTitle, viewRight,
              zmStarredFragmentContainer, zmStarredRadioBtn1, zmStarredRadioBtn2, zmStarredTitleBackBtn,
              zmStarredViewPager);
    }
    // getResourceName gives the failing ID in package:type/name form, so the message says which
    // view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
