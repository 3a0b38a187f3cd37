/*
 * Manages the contact list field of the ad-creation form. Contacts are grouped by type code, and
 * each one is kept as a raw string "value^comment^autoAnswer". initView fills the working map from
 * stored JSON and takes a snapshot of it. Clicking the field opens a dialog that lists the
 * contacts and lets the user add, edit or remove them; those actions change the working map at
 * once. Apply copies the working map into the snapshot, while cancelling restores the map from the
 * snapshot. Either way, apply() redraws the HTML summary and sends a broadcast. toUrlParameter
 * turns the working map into request parameters.
 */
package ru.melsatix.android.view.forms.ads.create;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.melsatix.R;
import ru.melsatix.android.controller.App;
import ru.melsatix.android.controller.activities.ActivityShowHelper;
import ru.melsatix.android.controller.activities.MainActivity;
import ru.melsatix.android.model.CreateAdFormField;
import ru.melsatix.android.model.Report;
import ru.melsatix.android.model.utils.DialogUtils;
import ru.melsatix.android.model.utils.StringUtils;
import ru.melsatix.android.model.utils.server.RequestsToServer;

public class ContactsView extends MainCreateAdView
{
 /**
  * Placed between the type name and the value in each dialog row and in the summary.
  */
 private static final String CONTACT_TYPE_VALUE_SEPARATOR = ": ";
 /**
  * Splits the value, comment and auto-answer flag inside a stored contact string, and is also
  * added after each contact in the URL parameters.
  */
 public static final char CONTACT_COMMENT_SEPARATOR = '^';
 /**
  * Working copy of the contacts. Keys are type codes (the values of properties.validValues), and
  * each list holds raw contact strings that the dialogs edit in place.
  */
 public Map<String, ArrayList<String>> contacts;
 /**
  * Snapshot taken at the last apply or load; cancelling the dialog restores contacts from it.
  */
 public Map<String, ArrayList<String>> oldContacts;
 /**
  * Display names of the types (the keys of properties.validValues); lists and the summary are
  * built in this order.
  */
 private Set<String> validValuesNames;

 public ContactsView(MainActivity activity, CreateAdFormField properties, SharedPreferences preferences)
 {
  super(activity, properties, preferences);
 }

 /**
  * Emits one encoded parameter per contact, named by its type code, with the separator added to
  * the value. For example, "555^home^1" under code c is sent as c with value "555^home^1^". Types
  * with no contacts add nothing, and with no contacts the result is "".
  */
 @Override
 public String toUrlParameter()
 {
  StringBuilder urlParameter = new StringBuilder("");
  for (Map.Entry<String, String> validValue : properties.validValues.entrySet()) {
   ArrayList<String> contactsForThisKey = contacts.get(validValue.getValue());
   if ((contactsForThisKey != null) && (!contactsForThisKey.isEmpty()))
    for (String contact : contactsForThisKey)
     urlParameter.append(RequestsToServer.encodeParameter(validValue.getValue(), contact + CONTACT_COMMENT_SEPARATOR));
  }
  return urlParameter.toString();
 }

 @Override
 protected void initView()
 {
  titleView.setText(R.string.text_contacts);
  // Without type definitions the field is cleared and left with empty immutable collections; this
  // path returns before oldContacts is set.
  if (properties.validValues == null)
  {
   contacts = Collections.emptyMap();
   validValuesNames = Collections.emptySet();
   removeAllViews();
   return;
  }
  validValuesNames = properties.validValues.keySet();
  // An empty list is added for every type code first, so addContact and changeContact always find
  // a list for any known code.
  contacts = new LinkedHashMap<>(validValuesNames.size());
  for (String valueName : validValuesNames)
   contacts.put(properties.validValues.get(valueName), new ArrayList<String>(0));

  try
  {
   JSONObject jsonObject;
   // A value saved in preferences under "contacts" takes priority, and properties.value is the
   // fallback.
   if (preferences != null)
    jsonObject = new JSONObject(preferences.getString("contacts", properties.value));
   else
    jsonObject = new JSONObject(properties.value);
   for (Map.Entry<String, String> validValue : properties.validValues.entrySet())
   {
    String oneContactInfo = jsonObject.optString(validValue.getValue());
    // optString gives "" for a missing key, so absent types and very short values keep their empty
    // list.
    if (oneContactInfo.length() <= 2) continue;
    // Drops the first character and the last two. For example, "[a^,b^]" becomes "a^,b".
    oneContactInfo = oneContactInfo.substring(1, oneContactInfo.length() - 2);
    List<String> parsedContacts = new ArrayList<>(0);
    // Each "^," ends one contact: "a^,b" yields "a", and then the rest "b" is added after the
    // loop.
    while (oneContactInfo.contains("^,"))
    {
     String parsedContact = oneContactInfo.substring(0, oneContactInfo.indexOf("^,"));
     parsedContacts.add(parsedContact.trim());
     oneContactInfo = oneContactInfo.substring(oneContactInfo.indexOf("^,") + 2, oneContactInfo.length());
    }
    parsedContacts.add(oneContactInfo.trim());
    if (!parsedContacts.isEmpty()) contacts.put(validValue.getValue(), new ArrayList<>(parsedContacts));
   }
   // The summary is drawn only after a successful parse; on an exception the map keeps whatever
   // was parsed before the failure.
   apply();
  }
  catch (JSONException e)
  {
   Report.sendExceptionReport(e);
  }
  catch (NullPointerException e)
  {
   Report.sendExceptionReport(e);
  }

  // The snapshot is taken even after a parse error, so cancelling returns to the state that was
  // loaded.
  oldContacts = cloneContacts(contacts);
 }

 /**
  * Creates new lists for every type, so later edits to one map never change the other. The strings
  * themselves are shared, and insertion order is kept.
  */
 private Map<String, ArrayList<String>> cloneContacts(Map<String, ArrayList<String>> contactsMap)
 {
  LinkedHashMap<String, ArrayList<String>> clonedMap = new LinkedHashMap<>();
  for (Map.Entry<String, ArrayList<String>> entry : contactsMap.entrySet())
  {
   ArrayList<String> values = new ArrayList<>();
   for (String value : entry.getValue())
    values.add(value);
   clonedMap.put(entry.getKey(), values);
  }
  return clonedMap;
 }

 /**
  * Throws away unapplied edits by rebuilding contacts from the snapshot.
  */
 private void undoContacts()
 {
  contacts = cloneContacts(oldContacts);
 }

 /**
  * Commits the current edits as the new baseline that a later cancel returns to.
  */
 private void applyContacts()
 {
  oldContacts = cloneContacts(contacts);
 }

 /**
  * With a null row it opens the add form; with a row it prefills the form from that row's type
  * name, value and comment, and the autoResponse value from the parsed contact. The row shows the
  * type's display name, which is mapped back to its code here.
  */
 private void showAddOrEditContactDialog(final LinearLayout contactLayout, final int autoResponse)
 {
  if (weakActivity.get() == null) return;
  String oldContact = "", oldContactType = "", oldComment = "";
  // The checkbox field needs "true" or "false", while stored strings use a number, so both forms
  // are kept.
  final String oldAutoAnswer = "" + (autoResponse > 0);
  try
  {
   if (contactLayout != null)
   {
    CharSequence oldTypeCharSequence = ((TextView) contactLayout.findViewById(R.id.contact_list_item_type)).getText();
    CharSequence oldContactCharSequence = ((TextView) contactLayout.findViewById(R.id.contact_list_item_value)).getText();
    CharSequence oldCommentCharSequence = ((TextView) contactLayout.findViewById(R.id.contact_list_item_comment)).getText();
    String oldTypeString = (oldTypeCharSequence != null) ? oldTypeCharSequence.toString() : "";
    oldContactType = StringUtils.isEmpty(oldTypeString) ? "" : properties.validValues.get(oldTypeString);
    oldContact = (oldContactCharSequence != null) ? oldContactCharSequence.toString() : "";
    oldComment = (oldCommentCharSequence != null) ? oldCommentCharSequence.toString() : "";
   }
  }
  catch (Throwable t)
  {
   Report.sendExceptionReport(t);
   Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
   return;
  }
  final ScrollView editContactDialogView = (ScrollView) View.inflate(App.getContext(), R.layout.dialog_layout_edit_contact, null);

  LinearLayout form_layout = (LinearLayout) editContactDialogView.findViewById(R.id.edit_contact_form);
  // The type picker offers the same validValues as this field and starts on the old type code.
  CreateAdFormField selectTypeProperties = new CreateAdFormField(App.getContext().getString(R.string.contact_type_text),
   -1, true, oldContactType, "select", properties.validValues);
  final SelectView typeView = new SelectView(weakActivity.get(), selectTypeProperties, preferences);
  form_layout.addView(typeView);

  CreateAdFormField inputValueProperties = new CreateAdFormField(App.getContext().getString(R.string.contact_value_hint),
   properties.maxSize, true, oldContact, "input", null);
  final InputTextView valueView = new InputTextView(weakActivity.get(), inputValueProperties, preferences);
  form_layout.addView(valueView);
  // Chains the fields type → value → comment → auto-answer for next-field navigation.
  typeView.setNextField(valueView);

  CreateAdFormField inputCommentProperties = new CreateAdFormField(App.getContext().getString(R.string.comment_value_hint),
   properties.maxSize, false, oldComment, "input", null);
  final InputTextView commentView = new InputTextView(weakActivity.get(), inputCommentProperties, preferences);
  form_layout.addView(commentView);
  valueView.setNextField(commentView);

  CreateAdFormField autoAnswerProperties = new CreateAdFormField(App.getContext().getString(R.string.auto_fill_value_hint),
   properties.maxSize, false, oldAutoAnswer, "checkBox", null);
  final CheckBoxView autoAnswerView = new CheckBoxView(weakActivity.get(), autoAnswerProperties, preferences);
  form_layout.addView(autoAnswerView);
  commentView.setNextField(autoAnswerView);

  // An existing contact is edited only when both its value and type are known
  final boolean edit = (contactLayout != null) && !StringUtils.isEmpty(oldContact) && !StringUtils.isEmpty(oldContactType);
  final String oldTypeFinal = oldContactType;
  final String oldContactFinal = oldContact;
  // The numeric form (for example "1") is what was stored, so it is needed to rebuild the exact
  // old string for lookup.
  final String oldAutoAnswerFinal = "" + autoResponse;
  final String oldCommentFinal = oldComment;

  Context context = weakActivity.get();
  final Dialog createOrSaveContactDialog = new Dialog(context);
  createOrSaveContactDialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
  createOrSaveContactDialog.setTitle(edit ? R.string.edit_contact_dialog_title : R.string.add_contact_dialog_title);
  createOrSaveContactDialog.setContentView(editContactDialogView);
  TextView createOrSaveContactsDialogOkButton = (TextView) editContactDialogView.findViewById(R.id.send_form_and_cancel_send_button);
  createOrSaveContactsDialogOkButton.setText(edit ? R.string.save_button_text : R.string.add_button_text);
  createOrSaveContactsDialogOkButton.setOnClickListener(new View.OnClickListener()
  {
   @Override
   public void onClick(View v)
   {
    String autoAnswer = autoAnswerView.properties.value;
    // Any checkbox value other than "true" (ignoring case), including null, is stored as "0".
    autoAnswer = (autoAnswer == null) || !autoAnswer.toLowerCase().equals("true") ? "0" : "1";
    // The dialog closes only when saveContact accepts the input; after validation errors it stays
    // open.
    if (saveContact(valueView.properties.value, typeView.properties.value,
     commentView.properties.value, autoAnswer, edit, oldContactFinal,
     oldTypeFinal, oldCommentFinal, oldAutoAnswerFinal)
     && createOrSaveContactDialog.isShowing())
     createOrSaveContactDialog.cancel();
   }
  });
  editContactDialogView.findViewById(R.id.send_form_and_cancel_cancel_button).setOnClickListener(new View.OnClickListener()
  {
   @Override
   public void onClick(View v)
   {
    if (createOrSaveContactDialog.isShowing()) createOrSaveContactDialog.cancel();
   }
  });
  try
  {
   createOrSaveContactDialog.show();
  }
  catch (Throwable t)
  {
   Report.sendExceptionReport(t);
   Toast.makeText(App.getContext(), R.string.other_error_msg, Toast.LENGTH_LONG).show();
  }
 }

 /**
  * Checks that a type and a value are given, then changes the working map and redraws the list.
  * Errors block the save only while the activity is alive to show them. Returns true when the
  * contact was stored.
  */
 private boolean saveContact(String newContact, String newContactType, String newComment, String newAutoAnswer, boolean edit,
                             String oldContact, String oldContactType, String oldComment, String oldAutoAnswer)
 {
  newComment = (newComment == null) ? "" : newComment;
  JSONArray errorMessages = new JSONArray();
  if (StringUtils.isEmpty(newContactType))
  {
   JSONObject jsonObject = new JSONObject();
   try {jsonObject.put("message", App.getContext().getString(R.string.field_filling_error_message,
    App.getContext().getString(R.string.contact_type_text)));}
   catch (JSONException e) {Report.sendExceptionReport(e);}
   errorMessages.put(jsonObject);
  }

  if (StringUtils.isEmpty(newContact))
  {
   JSONObject jsonObject = new JSONObject();
   try {jsonObject.put("message", App.getContext().getString(R.string.field_filling_error_message,
    App.getContext().getString(R.string.contact_value_hint)));}
   catch (JSONException e) {Report.sendExceptionReport(e);}
   errorMessages.put(jsonObject);
  }

  if ((errorMessages.length() > 0) && (weakActivity.get() != null))
  {
   DialogUtils.showFormFillingErrorMessagesDialog(weakActivity.get(), errorMessages);
   return false;
  }

  // Editing identifies the old entry by rebuilding its exact string from the old value, comment
  // and numeric auto-answer.
  if (edit) // Редактируем
  {
   if (StringUtils.isEmpty(newContact)) // если новый контакт пуст - удаляем старый
    removeContact(oldContactType, oldContact, oldComment, oldAutoAnswer);
   else if (oldContactType.equalsIgnoreCase(newContactType)) // если типы одинаковые - меняем старый контакт
    changeContact(oldContactType, oldContact, oldComment, oldAutoAnswer, newContact, newComment, newAutoAnswer);
   else // в противном случае удаляем старый контакт и добавляем новый
   {
    removeContact(oldContactType, oldContact, oldComment, oldAutoAnswer);
    addContact(newContactType, newContact, newComment, newAutoAnswer);
   }
  }
  else  // Добавляем
  {
   addContact(newContactType, newContact, newComment, newAutoAnswer);
  }
  initAddedContactsList();
  return true;
 }

 /**
  * Replaces the old string in place, so the contact keeps its position. If no string matches
  * exactly (for example, a stored value with spaces that the row display trimmed), nothing
  * changes.
  */
 private void changeContact(String contactType, String oldContact, String oldComment, String oldAutoAnswer, String newContact, String newComment, String newAutoAnswer)
 {
  String oldContactString = generateContactStr(oldContact, oldComment, oldAutoAnswer);
  String newContactString = generateContactStr(newContact, newComment, newAutoAnswer);
  ArrayList<String> currContactsForCurrentType = contacts.get(contactType);
  int currContactIndex = currContactsForCurrentType.indexOf(oldContactString);
  if (currContactIndex >= 0) currContactsForCurrentType.set(currContactIndex, newContactString);
 }

 /**
  * The type must be one of the codes seeded in initView; the new string is added at the end of
  * that type's list.
  */
 private void addContact(String contactType, String contact, String comment, String autoAnswer)
 {
  String newContact = generateContactStr(contact, comment, autoAnswer);
  ArrayList<String> currContactsForCurrentType = contacts.get(contactType);
  currContactsForCurrentType.add(newContact);
 }

 /**
  * List.remove(Object) removes only the first equal string, so of two duplicates one is left.
  */
 private void removeContact(String contactType, String contactInfo)
 {
  ArrayList<String> currContactsForCurrentType = contacts.get(contactType);
  currContactsForCurrentType.remove(contactInfo);
 }

 private void removeContact(String contactType, String contact, String comment, String autoAnswer)
 {
  String oldContact = generateContactStr(contact, comment, autoAnswer);
  removeContact(contactType, oldContact);
 }

 /**
  * For example, ("555", "home", "1") gives "555^home^1".
  */
 private String generateContactStr(String newContact, String newComment, String newAutoAnswer)
 {
  return newContact + CONTACT_COMMENT_SEPARATOR + newComment + CONTACT_COMMENT_SEPARATOR + newAutoAnswer;
 }

 /**
  * contactType is the display name shown in the row, and contactInfo is the raw stored string,
  * which is parsed for display.
  */
 private LinearLayout getContactLayout(final String contactType, final String contactInfo)
 {
  final ContactInfo contact = contactInfoByValue(contactInfo);
  final LinearLayout contactLayout = (LinearLayout) View.inflate(App.getContext(), R.layout.view_contact_list_item, null);
  ((TextView) contactLayout.findViewById(R.id.contact_list_item_type)).setText(contactType);
  ((TextView) contactLayout.findViewById(R.id.contact_list_item_value_type_separator)).setText(CONTACT_TYPE_VALUE_SEPARATOR);
  ((TextView) contactLayout.findViewById(R.id.contact_list_item_value)).setText(contact.contact);
  ((TextView) contactLayout.findViewById(R.id.contact_list_item_comment)).setText(contact.comment);
  contactLayout.findViewById(R.id.contact_list_item_edit_button).setOnClickListener(new View.OnClickListener()
  {
   @Override
   public void onClick(View view)
   {
    showAddOrEditContactDialog(contactLayout, contact.autoResponse);
   }
  });
  contactLayout.findViewById(R.id.contact_list_item_remove).setOnClickListener(new View.OnClickListener()
  {
   @Override
   public void onClick(View view)
   {
    // Converts the display name back to its code and removes the exact raw string, then rebuilds
    // every row.
    removeContact(properties.validValues.get(contactType), contactInfo);
    initAddedContactsList();
   }
  });
  return contactLayout;
 }

 /**
  * Rebuilds all rows from the working map, grouped by type in display-name order.
  */
 private void initAddedContactsList()
 {
  // Does nothing until the dialog exists, because the rows live in its layout.
  if ((dialog == null) || (validValuesNames == null) || (contacts == null)) return;
  LinearLayout addedContactsList = (LinearLayout) dialog.findViewById(R.id.contacts_field_layout);
  if (addedContactsList == null) return;
  addedContactsList.removeAllViews();
  for (String validValueName : validValuesNames)
  {
   ArrayList<String> contactsForThisKey = contacts.get(properties.validValues.get(validValueName));
   if (contactsForThisKey == null) continue;
   for (String singleContactForThisKey : contactsForThisKey)
   {
    LinearLayout contactLayout = getContactLayout(validValueName, singleContactForThisKey);
    if (contactLayout != null)
     addedContactsList.addView(contactLayout);
   }
  }
 }

 /**
  * Builds HTML with one line per contact: a grey "Type: ", then the value, then a space and the
  * darker comment only if the comment is not empty. For example, "Phone: 555 home". Lines are
  * joined with <br>.
  */
 private String getValuePresentString()
 {
  if ((validValuesNames == null) || (contacts == null)) return "";
  StringBuilder presentString = new StringBuilder("");
  for (String validValueName : validValuesNames)
  {
   ArrayList<String> contactsForThisKey = contacts.get(properties.validValues.get(validValueName));
   if (contactsForThisKey == null) continue;
   for (String singleContactForThisKey : contactsForThisKey)
   {
    if (presentString.length() > 0) presentString.append("<br>");
    ContactInfo contactInfo = contactInfoByValue(singleContactForThisKey);
    String contactComment = contactInfo.comment;
    presentString.append("<font color='#AAAAAA'>").append(validValueName)
     .append(CONTACT_TYPE_VALUE_SEPARATOR).append("</font>")
     .append(contactInfo.contact)
     .append((contactComment.length() > 0) ? " " : "")
     .append("<font color='#666666'>").append(contactComment).append("</font>");
   }
  }
  return presentString.toString();
 }

 /**
  * The first call builds the dialog. Later calls reuse it: a dialog that is still showing is
  * cancelled first, which runs the cancel listener and undoes edits, and then the rows are
  * refreshed.
  */
 @Override
 protected void initDialog()
 {
  if (weakActivity.get() == null) return;
  if (dialog != null)
  {
   if (dialog.isShowing())
    dialog.cancel();
   initAddedContactsList();
   return;
  }
  dialog = new Dialog(weakActivity.get());
  dialog.requestWindowFeature(Window.FEATURE_CONTEXT_MENU);
  dialog.setTitle(R.string.text_contacts);
  dialog.setContentView(R.layout.dialog_contacts_field);
  dialog.setCanceledOnTouchOutside(true);
  initAddedContactsList();

  TextView contactFieldCommentTextView = ((TextView) dialog.findViewById(R.id.contacts_field_comment));
  contactFieldCommentTextView.setText(properties.getHintsString());
  // The hint text follows the visibility of the field's own comment view.
  contactFieldCommentTextView.setVisibility(commentView.getVisibility());

  // The lambdas look up the listener fields only when clicked.
  dialog.findViewById(R.id.contacts_field_add_contact).setOnClickListener(v -> dialogAddCommentOnClickListener.onClick(v));
  TextView bordered_button = (TextView) dialog.findViewById(R.id.bordered_button);
  bordered_button.setText((getNextField() == null) ?
   R.string.apply_button_text : R.string.apply_and_next_button_text);
  // The width is based on the screen height: 0.9 × 1920 px gives a minimum of 1728 px.
  bordered_button.setMinWidth((int) (0.9 * ActivityShowHelper.getMetrics().heightPixels));
  bordered_button.setOnClickListener(v -> dialogApplyOnClickListener.onClick(v));
  dialog.setOnCancelListener(d -> dialogOnCancelListener.onCancel(d));
 }

 /**
  * Shows the summary in the field and broadcasts properties.value under properties.property as the
  * action.
  */
 private void apply()
 {
  valueView.setTextColor(App.getContext().getResources().getColor(R.color.filter_value_text));
  valueView.setText(Html.fromHtml(getValuePresentString()));
  App.getContext().sendBroadcast(new Intent(properties.property)
   .putExtra(App.getContext().getString(R.string.field_property_extra_name), properties.value));
 }

 /**
  * Counts contacts across all types. With maxCount 3, two phones plus one email already reach the
  * limit, so a toast is shown instead of the add form.
  */
 private final View.OnClickListener dialogAddCommentOnClickListener = new View.OnClickListener()
 {
  @Override
  public void onClick(View v)
  {
   int currContactsCount = 0;
   for (Map.Entry<String, ArrayList<String>> contactPair : contacts.entrySet())
    currContactsCount += contactPair.getValue().size();
   if (currContactsCount >= properties.maxCount)
   {
    Toast.makeText(App.getContext(), App.getContext()
      .getString(R.string.text_add_contacts_limit_overflow, properties.maxCount),
     Toast.LENGTH_LONG).show();
   }
   else showAddOrEditContactDialog(null, 0);
  }
 };

 /**
  * Commits the edits before redrawing; dismiss() does not run the cancel listener, so the commit
  * is not undone.
  */
 private final View.OnClickListener dialogApplyOnClickListener = new View.OnClickListener()
 {
  @Override
  public void onClick(View v)
  {
   applyContacts();
   apply();
   dialog.dismiss();
   showNext();
  }
 };

 /**
  * Runs on Back, on a touch outside (enabled in initDialog) and on cancel(); it restores the
  * snapshot and moves on.
  */
 private final DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener()
 {
  @Override
  public void onCancel(DialogInterface dialog)
  {
   undoContacts();
   apply();
   showNext();
  }
 };

 /**
  * If the activity is gone, initDialog returns early and dialog can still be null here.
  */
 @Override
 public void onClick(View v)
 {
  initDialog();
  dialog.show();
 }

 /**
  * The field counts as default when the value is empty, the map is empty, or every type's list is
  * empty.
  */
 @Override
 public boolean isDefaultValue()
 {
  // Если значение или список контактов пусты - возвращаем, что поле пустое
  if (StringUtils.isEmpty(properties.value) || (contacts == null) || contacts.isEmpty()) return true;
  // В противном случае проверяем на пустоту поле контактов
  for (ArrayList<String> singleContactsType : contacts.values())
   if ((singleContactsType != null) && (!singleContactsType.isEmpty())) return false;

  return true;
 }

 /**
  * Parses a raw string into value, comment and auto-answer. Missing parts become "" and 0, and an
  * auto-answer that is not a number becomes 0. Any other failure, such as a null string, is
  * reported and yields empty info.
  */
 private ContactInfo contactInfoByValue(String contact)
 {
  try
  {
   // '^' is a regex metacharacter, so it is escaped. split drops trailing empty parts: "555^^"
   // gives just ["555"], while "555^^1" gives ["555", "", "1"].
   String[] contactFields = contact.split("\\" + CONTACT_COMMENT_SEPARATOR);
   String contactValue = contactFields[0].trim();
   String contactComment = (contactFields.length > 1) ? contactFields[1].trim() : "";
   String contactAutoAnswer = (contactFields.length > 2) ? contactFields[2].trim() : "0";
   int autoResponseInt = 0;
   try
   {
    autoResponseInt = Integer.parseInt(contactAutoAnswer);
   }
   catch (Exception ignored) {}

   return new ContactInfo(contactValue, contactComment, autoResponseInt);
  }
  catch (Exception e)
  {
   Report.sendExceptionReport(e);
   return new ContactInfo("", "", 0);
  }
 }

 /**
  * The parsed, unchangeable fields of one contact, used for the row display and to prefill the
  * edit form.
  */
 private static class ContactInfo
 {
  final String contact;
  final String comment;
  final int autoResponse;
  ContactInfo(String contact, String comment, int autoResponse)
  {
   this.contact = contact;
   this.comment = comment;
   this.autoResponse = autoResponse;
  }
 }

}
