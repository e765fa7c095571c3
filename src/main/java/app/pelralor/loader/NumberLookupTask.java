/*
 * Looks up caller information for a phone number from the lookup service and delivers it to a
 * Handler. The constructor takes the number and request id from a LookupRequest and fixes the
 * language and region. run() sends arg1 0, fetches the XML reply, fills a CallerInfo and, when
 * requested, adds the comments with their subcomments. It then sends arg1 1 with that CallerInfo
 * as obj. A missing required element, bad numeric text or a network error ends in the catch, which
 * logs the stack trace and sends arg1 2.
 */
package app.pelralor.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import model.CallerInfo;
import model.Comment;
import model.LookupRequest;
import model.SubComment;
import util.Prefs;

public class NumberLookupTask  implements Runnable {
	private static final String TAG = NumberLookupTask.class.getSimpleName();
	/**
	 * Default shared preferences; the constructor reads the "region" key from them, with "de" when
	 * it is missing.
	 */
	final SharedPreferences prefs;
	private static DocumentBuilder documentBuilder;
	private String number;
	private long requestId;
	private Context context;
	private String region = "de";
	private String language = "de";
	private Handler handler;
	/**
	 * When false, the showcomments parameter is left out and no comment list is parsed.
	 */
	private boolean withComments = false;

		public NumberLookupTask(LookupRequest request, Handler hndl,
			                    boolean getComments, Context context) {
			number = request.number;
			requestId = request.requestId;
			this.withComments = getComments;
			handler = hndl;
			language = Locale.getDefault().getLanguage();
			// Java reports Indonesian as "in", and the service gets "id"; Chinese is sent as "tw".
			if (language.compareTo("in") == 0)
				language = "id";
			if (language.compareTo("zh") == 0)
				language = "tw";
			this.context = context;
			if (documentBuilder == null) {
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				try {
					documentBuilder = documentBuilderFactory.newDocumentBuilder();
				} catch (ParserConfigurationException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			region = prefs.getString("region", "de");
	}


	@Override
	public void run() {
		try {
			Message msg = Message.obtain();
			msg.setTarget(handler);
			msg.arg1 = 0;
			msg.sendToTarget();
			// The local user id decides which comments are marked as own. A missing value defaults
			// to "0", and non-numeric text makes parseInt throw, which fails the whole lookup.
			int userId = Integer.parseInt(Prefs.getString(context, "__USERID__", "0"));
			String url = "https://www.lookup.example/basic/num/"+number+"?xml=1&partner=androidapp&apikey=YOUR_API_KEY&overridecountryfilter=1&country="+region+"&lang="+language;
			if (withComments) url += "&showcomments=50";
			URL u = new URL(url);
			Document document = documentBuilder.parse(u.openStream());

			CallerInfo callerInfo = new CallerInfo();
			callerInfo.setNumber(number);
			callerInfo.setRequestId(requestId);
			// Handle <normalizedNumber>
			Element el = document.getDocumentElement();
			// getElementsByTagName searches every descendant, so each item(0) is the first element
			// of that name in document order, however deeply it is nested.
			NodeList nodes = el.getElementsByTagName("normalizedNumber");
			// normalizedNumber is required: without it, item(0) is null and the lookup ends with
			// arg1 2. The same holds for scorePath, score, comments and searches below, while
			// country, location, numberDetails, callerTypes and callerNames are checked for
			// presence first.
			callerInfo.setNormalizedNumber(nodes.item(0).getFirstChild().getNodeValue());
			// Handle <country>
			nodes = el.getElementsByTagName("country");
			if (nodes != null && nodes.getLength() > 0) {
				callerInfo.setCountry(nodes.item(0).getFirstChild().getNodeValue());
			}
			// Handle <location>
			nodes = el.getElementsByTagName("location");
			if (nodes != null && nodes.getLength() > 0) {
				Node node = nodes.item(0);
				if (node.hasChildNodes()) {
					callerInfo.setLocation(node.getFirstChild().getNodeValue());
				}
			}

			// numberDetails
			nodes = el.getElementsByTagName("numberDetails");
			if (nodes != null && nodes.getLength() > 0) {
				Element e = (Element) nodes.item(0);
				// getTextContent gives an empty string for an empty element rather than throwing,
				// but name, zipcode and street must still exist inside numberDetails.
				callerInfo.setName(e.getElementsByTagName("name").item(0).getTextContent());
				callerInfo.setZipcode(e.getElementsByTagName("zipcode").item(0).getTextContent());
				callerInfo.setStreet(e.getElementsByTagName("street").item(0).getTextContent());
			}

			// Handle <scorePath>
			nodes = el.getElementsByTagName("scorePath");
			callerInfo.setScorePath(nodes.item(0).getFirstChild().getNodeValue());
			// Handle <score>
			nodes = el.getElementsByTagName("score");
			callerInfo.setScore(nodes.item(0).getFirstChild().getNodeValue());

			// Handle <comments>
			nodes = el.getElementsByTagName("comments");
			callerInfo.setCommentCount(nodes.item(0).getFirstChild().getNodeValue());

			// Handle <searches>
			nodes = el.getElementsByTagName("searches");
			callerInfo.setSearches(nodes.item(0).getFirstChild().getNodeValue());

			// Handle <callerTypes>
			NodeList callerTypesNodes = el.getElementsByTagName("callerTypes");
			if (callerTypesNodes.getLength() > 0) {
				NodeList callerNodes = ((Element) callerTypesNodes.item(0)).getElementsByTagName("caller");
				if (callerNodes.getLength() > 0) {
					callerInfo.setCallerType(((Element)callerNodes.item(0)).getElementsByTagName("name").item(0).getFirstChild().getNodeValue());
				}
			}

			// Handle <callerNames>
			NodeList callerNamesNodes = el.getElementsByTagName("callerNames");
			if (callerNamesNodes.getLength() > 0) {
				// The first <caller> under callerNames supplies the caller name. It also becomes
				// the name when getName() is still null; for example, with no numberDetails and
				// caller "X", both the name and the caller name are "X".
				callerInfo.setCallerName(((Element)callerNamesNodes.item(0)).getElementsByTagName("caller").item(0).getFirstChild().getNodeValue());

				if (callerInfo.getName() == null) {
					callerInfo.setName(callerInfo.getCallerName());
				}
			}

			if (withComments) {
				NodeList commentsNodes = el.getElementsByTagName("commentList");

				// Every <commentList> is walked, and each <comment> in it becomes a Comment, added
				// to callerInfo in document order.
				for (int i1 = 0; i1 < commentsNodes.getLength(); i1++) {
					NodeList commentNodes = ((Element) commentsNodes.item(i1)).getElementsByTagName("comment");
					for (int i = 0; i < commentNodes.getLength(); i++) {
						// Every child element read below except differentCountry and subcomments
						// must exist, because item(0) is dereferenced before any null check. text,
						// userId, userName, callerName and callerType may be empty, while subject,
						// created, userScore, moreInfo and helpful need text.
						Element commentElement = (Element) commentNodes.item(i);

						// Kommentar erzeugen und in Liste hinzufügen
						Comment comment = new Comment();
						// Betreff
						comment.setSubject(commentElement.getElementsByTagName("subject").item(0).getFirstChild().getNodeValue());
						// Text
						if (commentElement.getElementsByTagName("text").item(0).getFirstChild() != null) {
							comment.setText(commentElement.getElementsByTagName("text").item(0).getFirstChild().getNodeValue());
						}
						// Datum
						comment.setCreated(commentElement.getElementsByTagName("created").item(0).getFirstChild().getNodeValue());
						// User-Score
						comment.setUserScore(commentElement.getElementsByTagName("userScore").item(0).getFirstChild().getNodeValue());
						// UserId
						if (commentElement.getElementsByTagName("userId").item(0).getFirstChild() != null) {
							String userIdFromComment = commentElement.getElementsByTagName("userId").item(0).getFirstChild().getNodeValue();
							// An empty userId string maps to 0, which the own-comment test below
							// never matches.
							int uid = 0;
							if (userIdFromComment.compareTo("") != 0) {
								uid = Integer.parseInt(userIdFromComment);
							}
							comment.setUserId(uid);
						} else {
							comment.setUserId(0);
						}
						// User-Name
						if (commentElement.getElementsByTagName("userName").item(0).getFirstChild() != null) {
							comment.setUserName(commentElement.getElementsByTagName("userName").item(0).getFirstChild().getNodeValue());
						}
						// Caller-Name
						if (commentElement.getElementsByTagName("callerName").item(0).getFirstChild() != null) {
							comment.setCallerName(commentElement.getElementsByTagName("callerName").item(0).getFirstChild().getNodeValue());
						}
						// Caller-Type
						if (commentElement.getElementsByTagName("callerType").item(0).getFirstChild() != null) {
							comment.setCallerType(commentElement.getElementsByTagName("callerType").item(0).getFirstChild().getNodeValue());
						}
						// different country
						if (commentElement.getElementsByTagName("differentCountry").item(0) != null
							&& commentElement.getElementsByTagName("differentCountry").item(0).getFirstChild() != null) {
							// differentCountry is optional, but when it has text, that text must
							// parse as an integer, or the lookup fails.
							int diff = Integer.parseInt(commentElement.getElementsByTagName("differentCountry").item(0).getFirstChild().getNodeValue());
							comment.setDifferentCountry(diff);
						}
						// Subcomments
						if (commentElement.getElementsByTagName("subcomments").item(0) != null) {
							// Each <subcomment> is read like its parent comment, except that its
							// userId element may be missing entirely, which gives 0.
							Element subCommentsXML = (Element) commentElement.getElementsByTagName("subcomments").item(0);
							NodeList subCommentNodes = subCommentsXML.getElementsByTagName("subcomment");
							ArrayList<SubComment> subcomments = new ArrayList<SubComment>();
							for (int si = 0; si < subCommentNodes.getLength(); si++) {
								Element subcommentElement = (Element) subCommentNodes.item(si);
								SubComment subcomment = new SubComment();
								// Betreff
								subcomment.setSubject(subcommentElement.getElementsByTagName("subject").item(0).getFirstChild().getNodeValue());
								// Text
								if (subcommentElement.getElementsByTagName("text").item(0).getFirstChild() != null) {
									subcomment.setText(subcommentElement.getElementsByTagName("text").item(0).getFirstChild().getNodeValue());
								}
								// Datum
								subcomment.setCreated(subcommentElement.getElementsByTagName("created").item(0).getFirstChild().getNodeValue());
								if (subcommentElement.getElementsByTagName("userId").item(0) != null &&
									subcommentElement.getElementsByTagName("userId").item(0).getFirstChild() != null) {
									String subCommentUserIdFromComment = subcommentElement.getElementsByTagName("userId").item(0).getFirstChild().getNodeValue();
									int subcommentUserId = 0;
									if (subCommentUserIdFromComment.compareTo("") != 0) {
										subcommentUserId = Integer.parseInt(subCommentUserIdFromComment);
									}
									subcomment.setUserId(subcommentUserId);
								} else {
									subcomment.setUserId(0);
								}
								// Own only when the id is nonzero and equals the local id. For
								// example, a local id of 42 with a subcomment id of 42 is own,
								// while id 0 never is, even when the local id is also 0.
								if (subcomment.getUserId() != 0 && subcomment.getUserId() == userId) {
									subcomment.setOwnComment(true);
								} else {
									subcomment.setOwnComment(false);
								}

								subcomments.add(subcomment);
							}
							comment.setSubComments(subcomments);
						}

						// More info
						comment.setMoreInfo(commentElement.getElementsByTagName("moreInfo").item(0).getFirstChild().getNodeValue());
						// helpful
						comment.setHelpful(commentElement.getElementsByTagName("helpful").item(0).getFirstChild().getNodeValue());
						// The same own-comment rule as for subcomments, applied to the top-level
						// comment.
						if (comment.getUserId() != 0 && comment.getUserId() == userId) {
							comment.setOwnComment(true);
						} else {
							comment.setOwnComment(false);
						}
						callerInfo.addComment(comment);
					}
				}
			}

			Message result_msg = Message.obtain();
			result_msg.setTarget(handler);
			result_msg.arg1 = 1;
			result_msg.obj = callerInfo;
			result_msg.sendToTarget();
		} catch (Exception e) {
			// The stack trace is collected into a string so it lands in a single debug log entry
			// before arg1 2 is sent.
			final StringWriter result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			printWriter.flush();
			Log.d("LookupApp Exception", result.toString());
			Message result_msg = Message.obtain();
			result_msg.setTarget(handler);
			result_msg.arg1 = 2;
			result_msg.sendToTarget();
		}
	}
}
