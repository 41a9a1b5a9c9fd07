/*
 * Ties a View to the Context it was built from and gives shortcuts for strings, resources and view
 * lookup. Each constructor either wraps an existing view or inflates a layout, then calls bindUi,
 * which fills @UiField fields with views whose tag equals the field's name. Subclasses can
 * therefore use bound fields once the superclass constructor returns.
 */
package com.dradelio.libdroid.presenter;

import android.content.Context;
import android.content.res.PluralResource;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class Presenter {

    private final Context context;
    private final View view;

    public Presenter(final View view) {

        this.context = view.getContext();
        this.view = view;

        // Binding runs inside the superclass constructor. A subclass field with an explicit
        // initializer is assigned after this call and would overwrite the bound view.
        bindUi(this);
    }

    public Presenter(final Context context, final int layoutId) {

        this.context = context;
        // context is assigned first because createView reads it to get the LayoutInflater.
        this.view = createView(layoutId);

        bindUi(this);
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return context;
    }

    /** Empty lifecycle hooks, for presenters shown inside a page. */
    public void aboutToEnter() {
    }

    public void aboutToLeave() {
    }

    public String getQuantityString(final int id, final int quantity) {

        // The quantity doubles as the single format argument. Example: quantity 3 with a "%d
        // items" plural gives "3 items".
        return getQuantityString(id, quantity, quantity);
    }

    public String getQuantityString(final int id, final int quantity, final Object... formatArgs) {

        final PluralResource p = new PluralResource(context, id);
        return p.getQuantityString(quantity, formatArgs);
    }

    public String getString(final int id) {
        return context.getString(id);
    }

    public String getString(final int id, final Object... formatArgs) {
        return context.getString(id, formatArgs);
    }

    public Resources getResources() {
        return context.getResources();
    }

    public View findViewById(int id) {
        return view.findViewById(id);
    }

    public View findViewWithTag(Object tag) {
        return view.findViewWithTag(tag);
    }

    /**
     * Automatically bind java fields (declared in the object's class and all its superclasses) annotated with @UiField
     * to views in this presenter's view that have the tag with the name of those fields.
     *
     * @param obj the object (allows benefits for other types than Presenter).
     */
    public final void bindUi(final Object obj) {

        // All annotated fields are collected first, from the object's own class up through each
        // superclass, and only then bound.
        final ArrayList<Field> uiFields = new ArrayList<>();

        Class<?> clazz = obj.getClass();
        while (clazz != null) {
            for (final Field field : clazz.getDeclaredFields()) {
                if (field.getAnnotation(UiField.class) != null) {
                    uiFields.add(field);
                }
            }
            clazz = clazz.getSuperclass();
        }

        for (final Field field : uiFields) {
            // findViewWithTag matches by equals, so the view's tag must be a String equal to the
            // field name.
            final View view = findViewWithTag(field.getName());
            // A field with no matching view keeps its current value, and no error is raised.
            if (view != null) {
                try {
                    field.setAccessible(true);
                    // If the view is not an instance of the field's type, cast() throws. The error
                    // is logged and rethrown unchecked, so construction fails.
                    field.set(obj, field.getType().cast(view));
                } catch (final Exception ex) {
                    Log.d(Presenter.class.getSimpleName(), "Binding Failure: " + field.getName() + " of type "
                            + field.getType().getName() + " threw " + ex.toString());
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    protected final View createView(int resourceId) {

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null root the view is inflated detached and has no parent.
        return inflater.inflate(resourceId, null);
    }

    protected final View createView(int resourceId, ViewGroup root) {
        
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a non-null root the layout is attached to it, and inflate returns the root rather
        // than the inflated view.
        return inflater.inflate(resourceId, root, root != null);
    }
}
