/*
 * Interface with one method returning a View, declared as a snackbar's parent.
 */
package dk.dalretec.customers.vd.core.activities;

import android.view.View;

public interface Snackbarable {
    View getSnackbarParentView();
}
