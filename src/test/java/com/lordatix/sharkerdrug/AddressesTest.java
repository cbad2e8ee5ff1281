/*
 * Exercises the delivery address list and its form. openAddresses reaches the list through the
 * Home drawer and the account screen. The tests add, edit, set default, delete and validate
 * addresses against the local API server. Each form is built by Robolectric from the intent the
 * list started, so save hands the form's result back to the list by hand and then waits for the
 * list to reload. row, field, type and confirm keep the steps short.
 */
package com.lordatix.sharkerdrug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AddressesTest extends AppTestBase {

    private DeliveryAddressesActivity openAddresses() {
        HomeActivity home = signIn();
        this.<NavigationView>view(home, R.id.homeNavigationView).getMenu()
                .performIdentifierAction(R.id.drawer_account, 0);
        MyAccountActivity account = followTo(MyAccountActivity.class);
        click(account, R.id.accountOptionAddress);
        return followTo(DeliveryAddressesActivity.class);
    }

    private View row(DeliveryAddressesActivity list, int position) {
        return row(this.<RecyclerView>view(list, R.id.addressRecyclerView), position);
    }

    private static String field(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void type(Activity form, int id, String value) {
        this.<TextView>view(form, id).setText(value);
    }

    /**
     * Robolectric built the form separately, so the list does not receive its result on its own.
     * Once the form finishes, RESULT_OK is delivered to the list through its shadow. The list then
     * reloads, and save waits for its loading view to go away.
     */
    private void save(DeliveryAddressesActivity list, Intent request, AddressFormActivity form) {
        click(form, R.id.addressFormSave);
        waitFor(form::isFinishing);
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> view(list, R.id.addressLoading).getVisibility() == View.GONE);
    }

    /**
     * Clicks the row's button, then accepts the confirmation dialog that it opens.
     */
    private void confirm(View row, int button) {
        row.findViewById(button).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addEditSetDefaultAndDeleteAddresses() {
        DeliveryAddressesActivity list = openAddresses();
        // The account starts with exactly one address, labelled Home and marked as the default.
        waitFor(() -> "1".equals(text(list, R.id.addressTotal)));
        assertEquals("Home", field(row(list, 0), R.id.addressItemLabel));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.addressItemDefaultBadge).getVisibility());

        click(list, R.id.addressAddButton);
        Intent request = nextStarted(AddressFormActivity.class);
        AddressFormActivity form = Robolectric.buildActivity(AddressFormActivity.class, request).setup().get();
        type(form, R.id.addressFormLabel, "office");
        type(form, R.id.addressFormRecipientName, "Rahim Ahmed");
        type(form, R.id.addressFormRecipientPhone, "+880 1711-000009");
        type(form, R.id.addressFormAddressLine, "10 Gulshan Avenue");
        type(form, R.id.addressFormCity, "Dhaka");
        save(list, request, form);
        assertEquals("2", text(list, R.id.addressTotal));
        assertEquals("Office", field(row(list, 1), R.id.addressItemLabel));

        row(list, 1).findViewById(R.id.addressItemEdit).performClick();
        request = nextStarted(AddressFormActivity.class);
        form = Robolectric.buildActivity(AddressFormActivity.class, request).setup().get();
        // The edit form opens with the saved values filled in. Adding an area makes the row's
        // location read "Gulshan, Dhaka": area first, then city.
        assertEquals("10 Gulshan Avenue", text(form, R.id.addressFormAddressLine));
        type(form, R.id.addressFormArea, "Gulshan");
        save(list, request, form);
        assertEquals("Gulshan, Dhaka", field(row(list, 1), R.id.addressItemLocation));

        // Making the second address the default moves it to the top with the badge. The former
        // default, now second, shows a Set Default button.
        confirm(row(list, 1), R.id.addressItemSetDefault);
        waitFor(() -> "Office".equals(field(row(list, 0), R.id.addressItemLabel)));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.addressItemDefaultBadge).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.addressItemSetDefault).getVisibility());

        // Deleting the address that is not the default leaves one, the new default.
        confirm(row(list, 1), R.id.addressItemDelete);
        waitFor(() -> "1".equals(text(list, R.id.addressTotal)));
        assertEquals("Office", field(row(list, 0), R.id.addressItemLabel));
    }

    @Test
    public void formRefusesBadFieldsBeforeAnyRequest() {
        DeliveryAddressesActivity list = openAddresses();
        click(list, R.id.addressAddButton);
        AddressFormActivity form = followTo(AddressFormActivity.class);
        // Three fields fail here: the form does not accept this label, the recipient name is
        // empty, and the phone contains letters.
        type(form, R.id.addressFormLabel, "Cottage");
        type(form, R.id.addressFormRecipientPhone, "0171-abc");
        type(form, R.id.addressFormAddressLine, "10 Gulshan Avenue");
        click(form, R.id.addressFormSave);

        // The loading view stays GONE, which shows that validation stopped the save before any
        // request began.
        assertEquals(View.GONE, view(form, R.id.addressFormLoading).getVisibility());
        assertEquals("Please correct the highlighted fields.", text(form, R.id.addressFormError));
        assertEquals("Please select an address label.", error(form, R.id.addressFormLabelLayout));
        assertEquals("Recipient name is required.", error(form, R.id.addressFormRecipientNameLayout));
        assertEquals("Enter a valid recipient phone number.", error(form, R.id.addressFormRecipientPhoneLayout));
    }

    /**
     * String.valueOf turns a missing error into the text "null", so a field without an error fails
     * the comparison instead of throwing.
     */
    private String error(Activity form, int id) {
        return String.valueOf(this.<TextInputLayout>view(form, id).getError());
    }
}
