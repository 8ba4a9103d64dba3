/*
 * Binds the meeting_fragment layout, whose ConstraintLayout root holds two RecyclerViews, a
 * LinearLayout, and camera, mic, flip-camera, audio-select and exit buttons, each kept as a final
 * public field. Both inflate overloads inflate the layout detached, attach it to the parent
 * themselves only when asked, and then call bind. bind resolves the eight children by id in a
 * fixed order and throws on the first that is missing, so a returned binding never holds a null
 * view. The fields are final, so a binding keeps the same views for its whole life.
 */
package io.syretix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mikepenz.iconics.view.IconicsButton;
import com.mikepenz.iconics.view.IconicsCompoundButton;

import io.syretix.android.R;

public final class MeetingFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView audienceRow;

  @NonNull
  public final IconicsButton audioSelect;

  /**
   * A compound button, so unlike the plain IconicsButton fields it carries a checked state; mic
   * has the same type.
   */
  @NonNull
  public final IconicsCompoundButton camera;

  @NonNull
  public final LinearLayout controlsBox;

  @NonNull
  public final IconicsButton exit;

  @NonNull
  public final IconicsButton flipCamera;

  @NonNull
  public final IconicsCompoundButton mic;

  @NonNull
  public final RecyclerView speakerView;

  /**
   * Private; every instance is built by bind once all eight lookups have succeeded.
   */
  private MeetingFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView audienceRow, @NonNull IconicsButton audioSelect,
      @NonNull IconicsCompoundButton camera, @NonNull LinearLayout controlsBox,
      @NonNull IconicsButton exit, @NonNull IconicsButton flipCamera,
      @NonNull IconicsCompoundButton mic, @NonNull RecyclerView speakerView) {
    this.rootView = rootView;
    this.audienceRow = audienceRow;
    this.audioSelect = audioSelect;
    this.camera = camera;
    this.controlsBox = controlsBox;
    this.exit = exit;
    this.flipCamera = flipCamera;
    this.mic = mic;
    this.speakerView = speakerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MeetingFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent gives the root no layout params from a container, and the root is
    // not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MeetingFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the inflater returns the layout's own root view, which bind
    // then needs, rather than the parent.
    View root = inflater.inflate(R.layout.meeting_fragment, parent, false);
    if (attachToParent) {
      // Throws a NullPointerException when attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MeetingFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.audience_row;
      RecyclerView audienceRow = ViewBindings.findChildViewById(rootView, id);
      if (audienceRow == null) {
        break missingId;
      }

      id = R.id.audio_select;
      IconicsButton audioSelect = ViewBindings.findChildViewById(rootView, id);
      if (audioSelect == null) {
        break missingId;
      }

      id = R.id.camera;
      IconicsCompoundButton camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.controls_box;
      LinearLayout controlsBox = ViewBindings.findChildViewById(rootView, id);
      if (controlsBox == null) {
        break missingId;
      }

      id = R.id.exit;
      IconicsButton exit = ViewBindings.findChildViewById(rootView, id);
      if (exit == null) {
        break missingId;
      }

      id = R.id.flip_camera;
      IconicsButton flipCamera = ViewBindings.findChildViewById(rootView, id);
      if (flipCamera == null) {
        break missingId;
      }

      id = R.id.mic;
      IconicsCompoundButton mic = ViewBindings.findChildViewById(rootView, id);
      if (mic == null) {
        break missingId;
      }

      id = R.id.speaker_view;
      RecyclerView speakerView = ViewBindings.findChildViewById(rootView, id);
      if (speakerView == null) {
        break missingId;
      }

      // The cast requires the passed view to be a ConstraintLayout; binding a view of another type
      // throws ClassCastException after all lookups pass.
      return new MeetingFragmentBinding((ConstraintLayout) rootView, audienceRow, audioSelect,
          camera, controlsBox, exit, flipCamera, mic, speakerView);
    }
    // id names the first failed lookup in the order above: if audience_row and audio_select are
    // found but camera is not, the message reports camera and the later five ids are never
    // searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
