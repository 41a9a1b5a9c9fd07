/*
 * Checks that the messaging response parser turns a bare JSON array into a ListMessageV2Response
 * with its attachments, and returns null for empty, null or non-array input.
 */
package com.welvotra.dairyqueen.mydq.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welvotra.dairyqueen.mydq.model.messageV2.MessageV2;
import com.welvotra.dairyqueen.mydq.response.ListMessageV2Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagingPlatformV2ResponseParserTest {

	@Test
	public void bareArrayGivesMessagesWithTheirAttachments() {
		// The date string is kept exactly as sent, with its offset.
		ListMessageV2Response messages = MessagingPlatformV2ResponseParser.parseResponse(
				"[{\"messageId\":\"m1\",\"date\":\"2024-05-01T10:00:00-0500\",\"body\":\"Hi\","
						+ "\"attachmentLinks\":[{\"link\":\"https://localhost/a.png\"}],\"pushMessage\":\"New\"},"
						+ "{\"messageId\":\"m2\",\"body\":\"Bye\"}]",
				ListMessageV2Response.class);
		assertEquals(2, messages.size());
		MessageV2 first = messages.get(0);
		assertEquals("m1", first.getMessageId());
		assertEquals("2024-05-01T10:00:00-0500", first.getDate());
		assertEquals("https://localhost/a.png", first.getAttachmentLinks().get(0).getLink());
		// A message with no attachmentLinks field gets null, not an empty list.
		assertNull(messages.get(1).getAttachmentLinks());
	}

	@Test
	public void emptyOrGarbageInputGivesNull() {
		assertNull(MessagingPlatformV2ResponseParser.parseResponse("", ListMessageV2Response.class));
		assertNull(MessagingPlatformV2ResponseParser.parseResponse(null, ListMessageV2Response.class));
		// A well-formed JSON object is still not a message list, so it gives null.
		assertNull(MessagingPlatformV2ResponseParser.parseResponse("{\"error\":1}", ListMessageV2Response.class));
	}
}
