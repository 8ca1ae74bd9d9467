package com.dalrolix.app.ui.dialogs

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalrolix.app.data.model.OrderExtraField

/**
 * Card content with the client name and phone fields, plus the optional address
 * and equipment model fields.
 */
@Composable
private fun ColumnScope.OrderDetailClientFields(
    clientNameDelegate: MutableState<String>,
    fieldShape: RoundedCornerShape,
    fieldColors: TextFieldColors,
    clientPhoneDelegate: MutableState<String>,
    showAddressField: Boolean,
    addressDelegate: MutableState<String>,
    showEquipmentField: Boolean,
    equipmentModelDelegate: MutableState<String>
) {
    // Delegated properties write straight into the caller's MutableState, so each edit goes back
    // to the owner of that state.
    var clientName by clientNameDelegate
    var clientPhone by clientPhoneDelegate

    var address by addressDelegate
    var equipmentModel by equipmentModelDelegate

    // Client fields
    val onClientNameChange = remember(clientNameDelegate) { { it: String -> clientName = it } }
    OutlinedTextField(
        value = clientName,
        onValueChange = onClientNameChange,
        label = { Text("Client name") },
        placeholder = { Text("Enter client name") },
        singleLine = true,
        shape = fieldShape,
        colors = fieldColors,
        modifier = Modifier.fillMaxWidth()
    )
    Spacer(modifier = Modifier.height(10.dp))
    // Keying remember on the state keeps the same callback across recompositions and builds a new
    // one only when a different state is passed in.
    val onClientPhoneChange = remember(clientPhoneDelegate) { { it: String -> clientPhone = it } }
    OutlinedTextField(
        value = clientPhone,
        onValueChange = onClientPhoneChange,
        label = { Text("Client phone") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
        shape = fieldShape,
        colors = fieldColors,
        modifier = Modifier.fillMaxWidth()
    )
    // The spacer is inside the branch, so a hidden field leaves no empty gap.
    if (showAddressField) {
        Spacer(modifier = Modifier.height(10.dp))
        val onAddressChange = remember(addressDelegate) { { it: String -> address = it } }
        OutlinedTextField(
            value = address,
            onValueChange = onAddressChange,
            label = { Text("Address") },
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
    }
    if (showEquipmentField) {
        Spacer(modifier = Modifier.height(10.dp))
        val onEquipmentModelChange = remember(equipmentModelDelegate) { { it: String -> equipmentModel = it } }
        OutlinedTextField(
            value = equipmentModel,
            onValueChange = onEquipmentModelChange,
            label = { Text("Equipment model") },
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

// Value-change callbacks for the scheduled date and time fields
private fun onScheduledDateChange(scheduledDateDelegate: MutableState<String>, newValue: String) {
    // The value is stored as typed, with no parsing or check.
    scheduledDateDelegate.value = newValue
}

private fun onScheduledTimeChange(scheduledTimeDelegate: MutableState<String>, newValue: String) {
    scheduledTimeDelegate.value = newValue
}

/**
 * Card content with the optional warranty row followed by one field per extra field.
 */
@Composable
private fun ColumnScope.OrderDetailExtraFields(
    showWarrantyField: Boolean,
    warrantyDelegate: MutableState<String>,
    extraFieldsDelegate: MutableState<List<OrderExtraField>>,
    fieldShape: RoundedCornerShape,
    fieldColors: TextFieldColors
) {
    var warranty by warrantyDelegate
    var extraFields by extraFieldsDelegate
    // This snapshot drives the rows for this composition.
    val currentExtraFields = extraFields

    // Warranty + extras
    if (showWarrantyField) {
        val onWarrantyChange = remember(warrantyDelegate) { { it: String -> warranty = it } }
        WarrantyRow(warranty, onWarrantyChange)
    }
    currentExtraFields.forEachIndexed { index, extra ->
        if (showWarrantyField || index > 0) {
            // The spacer goes only between rows, so the first extra gets no top gap unless the
            // warranty row sits above it.
            Spacer(modifier = Modifier.height(10.dp))
        }
        // The lambda reads extraFields through the delegate when it runs, not the
        // currentExtraFields snapshot, so an edit always starts from the latest list and keeps
        // changes made by other fields. Only the entry at index gets a new value; if that index is
        // gone, the list is written back unchanged.
        val onValueChange = remember(extraFieldsDelegate, index) {
            { newValue: String ->
                val updated = extraFields.mapIndexed { i, field ->
                    if (i == index) field.copy(value = newValue) else field
                }
                extraFields = updated
            }
        }
        OutlinedTextField(
            value = extra.value,
            onValueChange = onValueChange,
            label = { Text(extra.name) },
            singleLine = true,
            shape = fieldShape,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
