package cn.com.belterix.clover.service.xmpp;
public class XmppMsg implements java.io.Serializable {
}
