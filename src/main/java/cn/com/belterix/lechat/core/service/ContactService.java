package cn.com.belterix.lechat.core.service;

import android.content.Context;

import cn.com.belterix.lechat.core.entity.Contact;
import cn.com.belterix.lechat.core.entity.Receivers;
import cn.com.belterix.lechat.core.exception.ContactLoginException;

import com.cysano.foxutils.exception.HttpException;

import java.util.List;

public interface ContactService {

	Receivers loadContacts(String type, Context context)
			throws HttpException;

	void addContact(String type, Contact contacts, Context context) throws HttpException;

	void addContacts(String type, List<Contact> contacts, Context context)throws HttpException;

	List<Contact> listContactsBy(String clause, String value, Context context)
			throws HttpException;

	Contact login(String username, String password, Context context)
			throws ContactLoginException;

	List<Contact> loadRelativeContacts(String type, Context context)throws HttpException;

}
