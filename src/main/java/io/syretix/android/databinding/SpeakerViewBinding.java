/*
 * Binds the speaker_view layout, keeping its ConstraintLayout root and five children: two
 * TextViews, two IconicsImageViews and a LiveKit TextureViewRenderer. Each inflate overload
 * inflates the layout without attaching it, attaches it by hand when asked, and passes the root to
 * bind. bind resolves the children in a fixed order and builds the binding only if all five exist;
 * otherwise it throws a NullPointerException naming the missing id.
 */
package io.syretix.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mikepenz.iconics.view.IconicsImageView;

import io.livekit.android.renderer.TextureViewRenderer;
import io.syretix.android.R;

public final class SpeakerViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView initial;

  @NonNull
  public final IconicsImageView muteIndicator;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextureViewRenderer renderer;

  @NonNull
  public final IconicsImageView speakingIndicator;

  /**
   * Private so that only bind, after all five lookups have succeeded, can create an instance.
   */
  private SpeakerViewBinding(@NonNull ConstraintLayout rootView, @NonNull TextView initial,
      @NonNull IconicsImageView muteIndicator, @NonNull TextView name,
      @NonNull TextureViewRenderer renderer, @NonNull IconicsImageView speakingIndicator) {
    this.rootView = rootView;
    this.initial = initial;
    this.muteIndicator = muteIndicator;
    this.name = name;
    this.renderer = renderer;
    this.speakingIndicator = speakingIndicator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeakerViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent leaves the root unattached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SpeakerViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is kept false so this call returns the layout root itself, which bind needs,
    // rather than the parent.
    View root = inflater.inflate(R.layout.speaker_view, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpeakerViewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    missingId: {
      id = R.id.initial;
      TextView initial = ViewBindings.findChildViewById(rootView, id);
      if (initial == null) {
        break missingId;
      }

      id = R.id.mute_indicator;
      IconicsImageView muteIndicator = ViewBindings.findChildViewById(rootView, id);
      if (muteIndicator == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.renderer;
      TextureViewRenderer renderer = ViewBindings.findChildViewById(rootView, id);
      if (renderer == null) {
        break missingId;
      }

      id = R.id.speaking_indicator;
      IconicsImageView speakingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (speakingIndicator == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; any other view type throws ClassCastException at this
      // cast.
      return new SpeakerViewBinding((ConstraintLayout) rootView, initial, muteIndicator, name,
          renderer, speakingIndicator);
    }
    // Only the first missing id is reported: if initial and mute_indicator are found but name is
    // not, the message names name and the last two ids are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
