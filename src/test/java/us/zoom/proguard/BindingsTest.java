/*
 * Inflates two view-binding classes under Robolectric and checks that every bound field is the
 * very view findViewById returns from the binding's root. The last test removes views from
 * inflated layouts and calls bind on the roots. Each bind throws a NullPointerException whose
 * message gives the package-qualified name of the first required id it cannot find.
 */
package us.zoom.proguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import us.zoom.videomeetings.R;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
  /**
   * Layouts are inflated with the application context, so no activity is created.
   */
  private final Context context = RuntimeEnvironment.getApplication();
  private final LayoutInflater inflater = LayoutInflater.from(context);

  @Test
  public void starredBindingBindsTheLayoutsViews() {
    FrameLayout parent = new FrameLayout(context);
    // With attachToParent true the root is added to parent, which the first assertion checks by
    // identity.
    ActivityStarredBinding binding = ActivityStarredBinding.inflate(inflater, parent, true);

    LinearLayout root = binding.getRoot();
    assertSame(root, parent.getChildAt(0));
    assertSame(root.findViewById(R.id.panelTitleBar), binding.panelTitleBar);
    assertSame(root.findViewById(R.id.txtTitle), binding.txtTitle);
    assertSame(root.findViewById(R.id.viewRight), binding.viewRight);
    assertSame(root.findViewById(R.id.zm_starred_fragment_container), binding.zmStarredFragmentContainer);
    assertSame(root.findViewById(R.id.zm_starred_radio_btn1), binding.zmStarredRadioBtn1);
    assertSame(root.findViewById(R.id.zm_starred_radio_btn2), binding.zmStarredRadioBtn2);
    assertSame(root.findViewById(R.id.zm_starred_title_back_btn), binding.zmStarredTitleBackBtn);
    assertSame(root.findViewById(R.id.zm_starred_viewPager), binding.zmStarredViewPager);
    // The title text is read as inflated, so a change to what the layout gives txtTitle breaks
    // this line.
    assertEquals("Starred", binding.txtTitle.getText().toString());
  }

  @Test
  public void phoneIndiaKycBindingBindsTheLayoutsViews() {
    // The one-argument inflate takes no parent; the root is still a LinearLayout.
    PhoneIndiaKycBinding binding = PhoneIndiaKycBinding.inflate(inflater);

    LinearLayout root = binding.getRoot();
    assertSame(root.findViewById(R.id.imgAlert), binding.imgAlert);
    assertSame(root.findViewById(R.id.imgAlertClose), binding.imgAlertClose);
    assertSame(root.findViewById(R.id.linAlert), binding.linAlert);
    assertSame(root.findViewById(R.id.txtAlert), binding.txtAlert);
    assertSame(root.findViewById(R.id.txt_try), binding.txtTry);
  }

  @Test
  public void bindNamesTheFirstMissingView() {
    LinearLayout starred = ActivityStarredBinding.inflate(inflater).getRoot();
    // Only the view pager is removed from the starred layout, so it is the id bind must report.
    starred.removeView(starred.findViewById(R.id.zm_starred_viewPager));
    LinearLayout kyc = PhoneIndiaKycBinding.inflate(inflater).getRoot();
    LinearLayout alert = kyc.findViewById(R.id.linAlert);
    // Two views are removed here but the message names only imgAlertClose, so bind stops at the
    // first missing view in its own lookup order.
    alert.removeView(alert.findViewById(R.id.imgAlertClose));
    alert.removeView(alert.findViewById(R.id.txt_try));

    assertEquals("Missing required view with ID: us.zoom.videomeetings:id/zm_starred_viewPager",
        assertThrows(NullPointerException.class, () -> ActivityStarredBinding.bind(starred)).getMessage());
    assertEquals("Missing required view with ID: us.zoom.videomeetings:id/imgAlertClose",
        assertThrows(NullPointerException.class, () -> PhoneIndiaKycBinding.bind(kyc)).getMessage());
  }
}
