/*
 * One entry of the contacts list, either a letter header or a contact, told apart by type. Each
 * factory fills only the field for its kind and leaves the other null, so readers must check type
 * before using letter or contact.
 */
package com.renvobex.zesondialer.models;

// Элемент списка контактов — заголовок или контакт
public class ContactsListItem {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONTACT = 1;

    public final int type;
    public final String letter;      // Для заголовка — буква "A", "B" и т.д.
    public final Contact contact;    // Для контакта — данные

    private ContactsListItem(int type, String letter, Contact contact) {
        this.type = type;
        this.letter = letter;
        this.contact = contact;
    }

    public static ContactsListItem header(String letter) {
        return new ContactsListItem(TYPE_HEADER, letter, null);
    }

    public static ContactsListItem contact(Contact contact) {
        return new ContactsListItem(TYPE_CONTACT, null, contact);
    }
}
