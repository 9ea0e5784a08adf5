/*
 * Wraps a MessageAddress (a group, a thread with users, or a single user) and sorts it into one of
 * three types that pick how ids and display names are derived. The create factories build the
 * address from a participants string, a UserDescriptor or a GroupDescriptor, and every constructor
 * sets mType before any typed getter runs. equals and hashCode both go through
 * getUnifiedParticipantsId, so addresses compare by participants or group rather than by object.
 * The address goes out as JSON bytes, both to a Parcel (after the type and length) and to the
 * server through toServerParcel.
 */
package com.gallerex.android.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallerex.android.comm.IServerParcelable;
import com.gallerex.android.utils.JSON.messages.helperClasses.MessageAddress;
import com.gallerex.android.utils.JSON.thread.GroupDescriptorProto;
import com.gallerex.android.utils.JSON.thread.ThreadId;
import com.gallerex.android.utils.JSON.user.UserId;
import com.gallerex.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MessageAddressDescriptor implements IServerParcelable
{
    /**
     * Marks a participants id as a group id; the text after the prefix is the group UUID.
     */
    public static final String GROUP_PREFIX = "group:";
    public static final char PARTICIPANT_IDS_DELIMITER = ' ';

    public static final int TYPE_SINGLE_USER = 1;
    public static final int TYPE_MULTIPLE_USERS = 2;
    public static final int TYPE_GROUP = 3;

    /**
     * String form of the delimiter for String.split; a single space has no special meaning as a
     * regex.
     */
    private static final String _PARTICIPANT_IDS_DELIMITER = Character.toString(PARTICIPANT_IDS_DELIMITER);

    private MessageAddress mAddress;
    /**
     * Stays 0 until inferType or the Parcel constructor sets it; the typed switches throw
     * IllegalStateException on 0.
     */
    private int mType = 0;

    /**
     * Picks one of three branches: "group:g1" gives a group address with UUID "g1"; "alice bob"
     * with thread "t1" gives thread t1 with users alice and bob; "alice" with a null thread gives
     * a single user alice.
     */
    public static MessageAddressDescriptor create(String participantsId, String threadUuid)
    {
        if (null == participantsId)
            throw new IllegalArgumentException("null participantsId");

        MessageAddress messageAddressBuilder;

        if (participantsId.startsWith(GROUP_PREFIX))
        {
            GroupDescriptorProto groupBuilder = (GroupDescriptorProto) GroupDescriptorProto.newBuilder();
            groupBuilder.setUuid(participantsId.substring(GROUP_PREFIX.length()));

            messageAddressBuilder = (MessageAddress) MessageAddress.newBuilder();
            messageAddressBuilder.setGroup(groupBuilder);
        }
        else if (null != threadUuid)
        {
            // Splits on each single space, so two spaces in a row produce an empty username.
            String[] participants = participantsId.split(_PARTICIPANT_IDS_DELIMITER);

            ThreadId threadIdBuilder = (ThreadId) ThreadId.newBuilder();
            threadIdBuilder.setUuid(threadUuid);

            messageAddressBuilder = (MessageAddress) MessageAddress.newBuilder();
            messageAddressBuilder.setThread(threadIdBuilder);

            for (String username : participants)
            {
                UserId userIdBuilder = (UserId) UserId.newBuilder();
                userIdBuilder.setUserName(username);
                messageAddressBuilder.addUser(userIdBuilder);
            }
        }
        else
        {
            UserId userIdBuilder = (UserId) UserId.newBuilder();
            userIdBuilder.setUserName(participantsId);

            messageAddressBuilder = (MessageAddress) MessageAddress.newBuilder();
            messageAddressBuilder.addUser(userIdBuilder);
        }

        MessageAddressDescriptor messageAddressDescriptor = new MessageAddressDescriptor(messageAddressBuilder);
        return messageAddressDescriptor;
    }

    public MessageAddressDescriptor(MessageAddress messageAddress)
    {
        if (null == messageAddress)
            throw new IllegalArgumentException("null address");

        mAddress = messageAddress;
        // Must run after mAddress is assigned because it reads the address to pick the type.
        inferType();
    }

    /**
     * Single user gives the username, group gives "group:" plus UUID, and multiple users give the
     * thread UUID.
     */
    public String getUniqueId()
    {
        switch (mType)
        {
            case TYPE_SINGLE_USER:
                return mAddress.getUser(0).getUserName();
            case TYPE_GROUP:
                return GROUP_PREFIX + mAddress.getGroup().getUuid();
            case TYPE_MULTIPLE_USERS:
                return mAddress.getThread().getUuid();
            default:
                throw new IllegalStateException("no type is set");
        }
    }

    public String getSessionId()
    {
        return getUniqueId();
    }

    /**
     * Users are joined with a space in list order, so alice and bob give "alice bob"; a group
     * gives the same value as getUniqueId.
     */
    public String getUnifiedParticipantsId()
    {
        switch (mType)
        {
            case TYPE_SINGLE_USER:
            case TYPE_MULTIPLE_USERS:
                return StringUtils.toString(getParticipantUsernamesList(), PARTICIPANT_IDS_DELIMITER);
            case TYPE_GROUP:
                return GROUP_PREFIX + mAddress.getGroup().getUuid();
            default:
                throw new IllegalStateException("no type is set");
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (null != o && o.getClass().equals(getClass()))
        {
            MessageAddressDescriptor mad = (MessageAddressDescriptor)o;
            // Two multi-user addresses with the same users in the same order are equal even if
            // their thread UUIDs differ, because only the unified id is compared.
            return getUnifiedParticipantsId().equals(mad.getUnifiedParticipantsId());
        }

        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses the same string as equals so that equal objects hash alike.
        return getUnifiedParticipantsId().hashCode();
    }

    /**
     * Copies first name, last name and username into a single-user address; only a missing user or
     * username is rejected.
     */
    public static MessageAddressDescriptor create(UserDescriptor ud)
    {
        if (null == ud || null == ud.getUserName())
            throw new IllegalArgumentException("null user or no username");

        UserId uid = (UserId) UserId.newBuilder();
        uid.setFirstName(ud.firstName);
        uid.setLastName(ud.lastName);
        uid.setUserName(ud.getUserName());

        MessageAddress addrBuilder = (MessageAddress) MessageAddress.newBuilder();
        addrBuilder.addUser(uid);

        MessageAddressDescriptor mad = new MessageAddressDescriptor(addrBuilder);
        return mad;
    }

    public static MessageAddressDescriptor create(GroupDescriptor groupDescriptor)
    {
        if (null == groupDescriptor || null == groupDescriptor.getUuid())
            throw new IllegalArgumentException("null group or group uuid");

        GroupDescriptorProto gsb = (GroupDescriptorProto) GroupDescriptorProto.newBuilder();
        gsb.setUuid(groupDescriptor.getUuid());

        MessageAddress addrBuilder = (MessageAddress) MessageAddress.newBuilder();
        addrBuilder.setGroup(gsb);

        MessageAddressDescriptor mad = new MessageAddressDescriptor(addrBuilder);
        return mad;
    }

    /**
     * Group wins over thread; a thread or more than one user means multiple users; anything else,
     * including zero users, counts as a single user.
     */
    private void inferType()
    {
        if (mAddress.hasGroup())
            mType = TYPE_GROUP;
        else if (mAddress.hasThread() || mAddress.getUserCount() > 1)
            mType = TYPE_MULTIPLE_USERS;
        else
            mType = TYPE_SINGLE_USER;
    }

    public int getType()
    {
        return mType;
    }

    public static final Parcelable.Creator<MessageAddressDescriptor> CREATOR = new Parcelable.Creator<MessageAddressDescriptor>()
    {
        public MessageAddressDescriptor createFromParcel(Parcel parcel)
        {
            return new MessageAddressDescriptor(parcel);
        }

        public MessageAddressDescriptor[] newArray(int size)
        {
            return new MessageAddressDescriptor[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Writes the type, the byte length, then the JSON bytes; the Parcel constructor reads them
        // back in this order.
        byte[] messageBytes = mAddress.buildJSONobject(MessageAddress.class).getBytes();

        out.writeInt(mType);
        out.writeInt(messageBytes.length);
        out.writeByteArray(messageBytes);
    }

    /**
     * Takes mType from the parcel instead of calling inferType, so the type is the one that was
     * written.
     */
    public MessageAddressDescriptor(Parcel in)
    {
        mType = in.readInt();

        int dataLength = in.readInt();
        byte[] data = new byte[dataLength];
        in.readByteArray(data);

        // Decodes with the platform default charset, the same one getBytes used when writing.
        mAddress = MessageAddress.fromJSON(new String(data), MessageAddress.class);
    }

    public int getNumParticipants()
    {
        return mAddress.getUserCount();
    }

    public List<UserId> getParticipants()
    {
        return mAddress.getUserList();
    }

    public List<String> getParticipantUsernamesList()
    {
        // Keeps participant order and duplicates, unlike the set variant, which drops repeated
        // usernames.
        return getParticipantUsernames(new ArrayList<String>(getParticipants().size()));
    }

    public Set<String> getParticipantyUsernamesSet()
    {
        return getParticipantUsernames(new HashSet<String>(getParticipants().size()));
    }

    /**
     * Adds each participant's username to the given collection and returns that same collection.
     */
    public <T extends Collection<String>> T getParticipantUsernames(T collection)
    {
        List<UserId> participants = getParticipants();

        for (UserId userId : participants)
            collection.add(userId.getUserName());

        return collection;
    }

    public String getFirstDisplayName()
    {
        UserId user = mAddress.getUser(0);
        // Without a display name this joins first and last name with a space, so "Ann" and "Lee"
        // give "Ann Lee".
        return user.hasDisplayName() ? user.getDisplayName() : (user.getFirstName() + " " + user.getLastName());
    }

    public UserId getUser(int index)
    {
        return mAddress.getUser(index);
    }

    public String getThreadUuid()
    {
        // Null when the address has no thread, as for single-user and group addresses.
        return mAddress.hasThread() ? mAddress.getThread().getUuid() : null;
    }

    public String getGroupUuid()
    {
        return mAddress.hasGroup() ? mAddress.getGroup().getUuid() : null;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public byte[] toServerParcel()
    {
        // Same JSON bytes as the payload in writeToParcel, without the type and length header.
        return mAddress.buildJSONobject(MessageAddress.class).getBytes();
    }

    public String getCoverPhotoUid()
    {
        // Multiple-user addresses have no cover photo id and return null.
        switch (mType)
        {
            case TYPE_SINGLE_USER:
                return mAddress.getUser(0).getUserName();
            case TYPE_MULTIPLE_USERS:
                return null;
            case TYPE_GROUP:
                return mAddress.getGroup().getUuid();
            default:
                throw new IllegalStateException("type not set");
        }
    }

    public String getDisplayName()
    {
        switch (mType)
        {
            case TYPE_SINGLE_USER:
                return getFirstDisplayName();
            case TYPE_MULTIPLE_USERS:
                // For multiple users only the first user's username is shown.
                return mAddress.getUser(0).getUserName();
            case TYPE_GROUP:
                return mAddress.getGroup().getName();
            default:
                throw new IllegalStateException("type not set");
        }
    }

    @Override
    public String toString()
    {
        // Calls getUnifiedParticipantsId, so it throws IllegalStateException if the type was never
        // set.
        return "MessageAddressDescriptor " +
                "participantsId=" + getUnifiedParticipantsId() +
                ", threadUuid=" + getThreadUuid();
    }
}
