package com.ixtalio.firstapp.chatUtil;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JacksonStdImpl;

/**
 * Bean for representing a chat message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JacksonStdImpl
public class Chat {

    // The contents of your message
    private String message;

    // The author of the message
    private String author;

    // The profile pic of the author
    private String profilePic;

    // The time the message was created
    private Long creationDate;

    // Whether the message is flagged as a god message
    private Boolean god;

    /**
     * Jackson deserialization can use this no-argument constructor even though it is private.
     */
    private Chat() {}

    /**
     * Every field is boxed, so any of them may be null when a stored message lacks it.
     */
    public Chat(String message, String author, String profilePic, Long creationDate, Boolean god) {
        this.message = message;
        this.author = author;
        this.profilePic = profilePic;
        this.creationDate = creationDate;
        this.god = god;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthor() {
        return author;
    }

    public String getProfilePic() {
        return profilePic;
    }

    /**
     * Epoch milliseconds, since the list adapter formats it as a Number with SimpleDateFormat.
     */
    public Long getCreationDate() {
        return creationDate;
    }

    public Boolean getGod() {
        return god;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public void setCreationDate(Long creationDate) {
        this.creationDate = creationDate;
    }

    public void setGod(Boolean god) {
        this.god = god;
    }
}
