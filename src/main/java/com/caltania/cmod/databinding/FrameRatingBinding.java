/*
 * Wraps the views of the frame_rating layout so callers reach one FrameLayout and sixteen
 * TextViews as typed final fields instead of repeating ID lookups. inflate needs a non-null
 * parent: it inflates the layout straight into that parent and then runs bind on the parent, so
 * the parent becomes the binding's root. bind looks up each required ID in a fixed order and
 * builds the binding only when every lookup succeeds. Otherwise it throws, naming the first ID
 * that was not found. All fields are set once in the private constructor and never reassigned.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

/** @noinspection NullableProblems*/
public final class FrameRatingBinding implements ViewBinding {
    /**
     * Holds whatever view was passed to bind. After inflate this is the caller's parent, not a
     * view created from the layout, and getRoot returns it unchanged.
     */
    @NonNull
    private final View rootView;

    /**
     * Found by ID among the root's descendants. bind only constructs the binding after confirming
     * it is non-null.
     */
    @NonNull
    public final FrameLayout FLGraphContainer;

    /**
     * Sep0 through Sep6 are seven TextViews resolved the same way. A binding cannot exist unless
     * all seven were found.
     */
    @NonNull
    public final TextView Sep0;

    @NonNull
    public final TextView Sep1;

    @NonNull
    public final TextView Sep2;

    @NonNull
    public final TextView Sep3;

    @NonNull
    public final TextView Sep4;

    @NonNull
    public final TextView Sep5;

    @NonNull
    public final TextView Sep6;

    /**
     * TVBat through TVTemp are nine more TextViews, each resolved by its own ID in bind before
     * construction.
     */
    @NonNull
    public final TextView TVBat;

    @NonNull
    public final TextView TVCpu;

    @NonNull
    public final TextView TVCpuTemp;

    @NonNull
    public final TextView TVFpsBig;

    @NonNull
    public final TextView TVFrametime;

    @NonNull
    public final TextView TVGpuLoad;

    @NonNull
    public final TextView TVRam;

    @NonNull
    public final TextView TVRenderer;

    @NonNull
    public final TextView TVTemp;

    /**
     * Private so that instances come only from bind, which passes only views it has already found.
     * The parameter order must match the argument order in the constructor call at the end of
     * bind.
     */
    private FrameRatingBinding(
            @NonNull View rootView,
            @NonNull FrameLayout FLGraphContainer,
            @NonNull TextView Sep0,
            @NonNull TextView Sep1,
            @NonNull TextView Sep2,
            @NonNull TextView Sep3,
            @NonNull TextView Sep4,
            @NonNull TextView Sep5,
            @NonNull TextView Sep6,
            @NonNull TextView TVBat,
            @NonNull TextView TVCpu,
            @NonNull TextView TVCpuTemp,
            @NonNull TextView TVFpsBig,
            @NonNull TextView TVFrametime,
            @NonNull TextView TVGpuLoad,
            @NonNull TextView TVRam,
            @NonNull TextView TVRenderer,
            @NonNull TextView TVTemp
    ) {
        this.rootView = rootView;
        this.FLGraphContainer = FLGraphContainer;
        this.Sep0 = Sep0;
        this.Sep1 = Sep1;
        this.Sep2 = Sep2;
        this.Sep3 = Sep3;
        this.Sep4 = Sep4;
        this.Sep5 = Sep5;
        this.Sep6 = Sep6;
        this.TVBat = TVBat;
        this.TVCpu = TVCpu;
        this.TVCpuTemp = TVCpuTemp;
        this.TVFpsBig = TVFpsBig;
        this.TVFrametime = TVFrametime;
        this.TVGpuLoad = TVGpuLoad;
        this.TVRam = TVRam;
        this.TVRenderer = TVRenderer;
        this.TVTemp = TVTemp;
    }

    @Override
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * Throws NullPointerException with the message "parent" before inflating anything if parent is
     * null. The two-argument LayoutInflater.inflate attaches the inflated views to parent, so bind
     * then searches parent for them. The returned binding's root is therefore the caller's own
     * container.
     */
    @NonNull
    public static FrameRatingBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent) {
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        inflater.inflate(R.layout.frame_rating, parent);
        return bind(parent);
    }

    /**
     * Resolves each required view in turn inside the labeled block. The first lookup that returns
     * null breaks out, with id still holding that view's ID. When all seventeen lookups succeed,
     * the method returns from inside the block and the throw below is never reached.
     */
    @NonNull
    public static FrameRatingBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block so that the ID of the failed lookup survives the
        // break and can be named in the error.
        int id;
        missingId: {
            id = R.id.FLGraphContainer;
            FrameLayout FLGraphContainer = ViewBindings.findChildViewById(rootView, id);
            if (FLGraphContainer == null) {
                break missingId;
            }

            id = R.id.Sep0;
            TextView Sep0 = ViewBindings.findChildViewById(rootView, id);
            if (Sep0 == null) {
                break missingId;
            }

            id = R.id.Sep1;
            TextView Sep1 = ViewBindings.findChildViewById(rootView, id);
            if (Sep1 == null) {
                break missingId;
            }

            id = R.id.Sep2;
            TextView Sep2 = ViewBindings.findChildViewById(rootView, id);
            if (Sep2 == null) {
                break missingId;
            }

            id = R.id.Sep3;
            TextView Sep3 = ViewBindings.findChildViewById(rootView, id);
            if (Sep3 == null) {
                break missingId;
            }

            id = R.id.Sep4;
            TextView Sep4 = ViewBindings.findChildViewById(rootView, id);
            if (Sep4 == null) {
                break missingId;
            }

            id = R.id.Sep5;
            TextView Sep5 = ViewBindings.findChildViewById(rootView, id);
            if (Sep5 == null) {
                break missingId;
            }

            id = R.id.Sep6;
            TextView Sep6 = ViewBindings.findChildViewById(rootView, id);
            if (Sep6 == null) {
                break missingId;
            }

            id = R.id.TVBat;
            TextView TVBat = ViewBindings.findChildViewById(rootView, id);
            if (TVBat == null) {
                break missingId;
            }

            id = R.id.TVCpu;
            TextView TVCpu = ViewBindings.findChildViewById(rootView, id);
            if (TVCpu == null) {
                break missingId;
            }

            id = R.id.TVCpuTemp;
            TextView TVCpuTemp = ViewBindings.findChildViewById(rootView, id);
            if (TVCpuTemp == null) {
                break missingId;
            }

            id = R.id.TVFpsBig;
            TextView TVFpsBig = ViewBindings.findChildViewById(rootView, id);
            if (TVFpsBig == null) {
                break missingId;
            }

            id = R.id.TVFrametime;
            TextView TVFrametime = ViewBindings.findChildViewById(rootView, id);
            if (TVFrametime == null) {
                break missingId;
            }

            id = R.id.TVGpuLoad;
            TextView TVGpuLoad = ViewBindings.findChildViewById(rootView, id);
            if (TVGpuLoad == null) {
                break missingId;
            }

            id = R.id.TVRam;
            TextView TVRam = ViewBindings.findChildViewById(rootView, id);
            if (TVRam == null) {
                break missingId;
            }

            id = R.id.TVRenderer;
            TextView TVRenderer = ViewBindings.findChildViewById(rootView, id);
            if (TVRenderer == null) {
                break missingId;
            }

            id = R.id.TVTemp;
            TextView TVTemp = ViewBindings.findChildViewById(rootView, id);
            if (TVTemp == null) {
                break missingId;
            }

            // Reached only after all seventeen views were found, so every constructor argument is
            // non-null.
            return new FrameRatingBinding(rootView, FLGraphContainer, Sep0, Sep1, Sep2, Sep3, Sep4, Sep5, Sep6, TVBat, TVCpu, TVCpuTemp, TVFpsBig, TVFrametime, TVGpuLoad, TVRam, TVRenderer, TVTemp);
        }
        // Example: if FLGraphContainer and Sep0 through Sep6 resolve but TVBat does not, id equals
        // R.id.TVBat here. The message then carries that ID's full resource name from
        // getResourceName.
        String missingId = rootView.getResources().getResourceName(id);
        // Surfaces a layout that lacks a required ID as an unchecked exception, so nothing forces
        // callers to catch it.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
