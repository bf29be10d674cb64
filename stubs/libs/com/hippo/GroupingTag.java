// Stand-in for the Hippo chat SDK's GroupingTag (com.hippochat:hippo, not served here): a team
// the agent's chats are grouped under.
package com.hippo;

public class GroupingTag {

    private int teamId;
    private String tagName;

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
