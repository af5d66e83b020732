/*
 * Helpers used by the rest of the app: a dp-to-pixel conversion, a toast with a custom layout
 * shown on the main thread, and a reflective copy of Bundle values into a class's public fields.
 * The copy builds the client record the receiver reads from the content provider. T_CLIENT is that
 * record; its public field names serve as the bundle keys.
 */
package com.minedor.mobilesalescompanion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;

public class Utils {
    /**
     * Adding 0.5 before the truncating cast rounds to the nearest pixel: 10 dp at density 2.625
     * gives 26.25 + 0.5 = 26.75, so 26 px. Returns 0 when no display metrics are available.
     */
    public static int dpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            return (int) (dp * displayMetrics.density + 0.5);
        } else {
            return 0;
        }
    }

    public static void showToast(final Context context, final String title, final String description) {
        // Posting to the main looper lets callers on any thread show the toast; it runs later, so
        // the context must still be usable at that point.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout layout = (RelativeLayout) View.inflate(context, R.layout.toast_view, null);
                TextView nameView = layout.findViewById(R.id.title);
                TextView addrView = layout.findViewById(R.id.description);
                nameView.setText(title);
                addrView.setText(description);
                Toast toast = new Toast(context);
                // FILL_HORIZONTAL stretches the toast across the screen width.
                toast.setGravity(Gravity.FILL_HORIZONTAL, 0, 0);
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    // fills the public fields of a new instance from the bundle values of the same names
    public static Object bundleToClass(Class<?> clazz, Bundle bundle) {
        if (bundle == null)
            return null;

        // Any exception while creating the instance or setting a field returns null, so a partly
        // filled object is never returned.
        try {
            // newInstance needs an accessible no-argument constructor; T_CLIENT has the implicit
            // public one.
            Object o = clazz.newInstance();
            // getFields returns only public fields, inherited ones included, so private fields are
            // never filled.
            Field[] fields = clazz.getFields();
            for (Field field : fields) {
                // Types are matched by simple name; any other type is left at its initial value.
                // Missing keys still overwrite: getString gives null, getInt 0 and getBoolean
                // false, so every initialiser in T_CLIENT is replaced.
                String typeName = field.getType().getSimpleName();
                field.setAccessible(true);
                if (typeName.equals("String"))
                    field.set(o, bundle.getString(field.getName()));
                else if (typeName.equals("int"))
                    field.set(o, bundle.getInt(field.getName()));
                else if (typeName.equals("float"))
                    field.set(o, bundle.getFloat(field.getName()));
                else if (typeName.equals("double"))
                    field.set(o, bundle.getDouble(field.getName()));
                else if (typeName.equals("byte[]"))
                    field.set(o, bundle.getByteArray(field.getName()));
                else if (typeName.equals("long"))
                    field.set(o, bundle.getLong(field.getName()));
                else if (typeName.equals("boolean"))
                    field.set(o, bundle.getBoolean(field.getName()));
            }
            return o;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Field names double as bundle keys for bundleToClass, so renaming one breaks the mapping.
     */
    public static class T_CLIENT {
        public String N_ID;
        public String N_NAME;
        public String N_ADDRESS;
        public String N_EXCEPTIONS;
        public String N_LOGISTICID;
        public String N_CLIENTTYPEID;
        public String N_DEFAULT_PRICEID;
        public String N_DEFAULT_UNITID;
        public String N_DEFAULT_CONTRACTID;
        public String N_DEFAULT_ASSORTMENT;
        public String N_TASK;
        public String N_OBJECT;
        public String N_SORTORDER;
        public String N_DAYS_OF_WEEK;
        public String N_EVEN_WEEK;
        public String N_GROUP_NAME;
        public String N_PHONE;
        public String N_CONTACT;
        public String N_ADVANCED;
        public String N_EMAIL;
        /**
         * The booleans are read with getBoolean, the doubles with getDouble and N_MAX_DEBT with
         * getFloat, so the provider must store each key with the matching type; a key of another
         * type reads as the default.
         */
        public boolean N_APPROVED;
        public String N_PARENTID;
        public double N_LNG;
        public double N_LAT;
        public float N_MAX_DEBT;
        public boolean N_REMOVE_MARKER;
        public boolean N_NEW = false;
        public boolean N_CHANGED = false;
        public String N_PRIORITY = "";
    }
}
