/*
 * Holds a chat group (UUID, name, subject and participant list) that can move between Android
 * components as a Parcelable and be turned into a server group request. writeToParcel and the
 * Parcel constructor must write and read the fields in the same order: three strings, then a typed
 * list of UserDescriptor. The setters for name and subject return the instance so they can be
 * chained, and getDisplaySubject picks between those two fields. toGroupMessage copies the UUID,
 * name and participants into a request of the given type.
 */
package com.gallerex.android.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;

import com.gallerex.android.utils.JSON.messages.GroupServerRequestProto;
import com.gallerex.android.utils.JSON.messages.helperClasses.Type;
import com.gallerex.android.utils.JSON.thread.GroupDescriptorProto;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GroupDescriptor implements Parcelable, ICatalogAdapterItemModel {
	private String mUuid;
	private String mName;
	private String mSubject;
	private List<UserDescriptor> mParticipants = new ArrayList<UserDescriptor>();

	
	/**
	 * Reads fields in the exact order writeToParcel writes them: uuid, name, subject, then
	 * participants via UserDescriptor.CREATOR.
	 */
	public GroupDescriptor(Parcel parcel) {
		mUuid = parcel.readString();
		mName = parcel.readString();
		mSubject = parcel.readString();
		mParticipants = new ArrayList<UserDescriptor>();
		parcel.readTypedList(mParticipants, UserDescriptor.CREATOR);
	}

    public GroupDescriptor(String uuid) {
        mUuid = uuid;
    }

    @Override
    public long getId() {
        // Every group reports id 0 to the catalog adapter.
        return 0;
    }

    // Interface Parcelable
	//-------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mUuid);
		dest.writeString(mName);
		dest.writeString(mSubject);
		dest.writeTypedList(mParticipants);
    }
    //-------------------------------------------------

	public String getUuid() {
		return mUuid;
	}

    public void addParticipant(UserDescriptor p) {
        mParticipants.add(p);
    }

	/**
	 * Stores the caller's list itself, so later changes to that list or to addParticipant calls
	 * show up on both sides.
	 */
	public void setParticipants(final List<UserDescriptor> participants) {
		mParticipants = participants;
	}

	public List<UserDescriptor> getParticipants() {
		return mParticipants;
	}

	public GroupDescriptor setName(final String name) {
		mName = name;
		return this;
	}

	public String getName() {
		return mName;
	}

	public GroupDescriptor setSubject(final String subject) {
		mSubject = subject;
		return this;
	}

	public String getSubject() {
		return mSubject;
	}

    public String getDisplaySubject() {
        // Falls back to the name when the subject is null or empty, so subject "" with name "Team"
        // gives "Team".
        return (mSubject != null && mSubject.length() > 0) ? mSubject : mName;
    }

	@Override
	public String toString() {
		return "uuid=" + mUuid + ", name=" + mName + ", participants=" + Arrays.toString(mParticipants.toArray());
	}

    /**
     * Only uuid, name, the given type and the participants go into the request; each participant
     * is converted with addParticipantProperties passed through unchanged.
     */
    public GroupServerRequestProto toGroupMessage(Type type, boolean addParticipantProperties){
		GroupDescriptorProto groupBuilder = (GroupDescriptorProto) GroupDescriptorProto.newBuilder();
		groupBuilder.setUuid(this.getUuid());
		groupBuilder.setName(this.getName());
		
		GroupServerRequestProto roomMessageBuilder = (GroupServerRequestProto) GroupServerRequestProto.newBuilder();
		roomMessageBuilder.setGroup(groupBuilder);
		roomMessageBuilder.setType(type);
		
            for(UserDescriptor userDescriptor : mParticipants){
                UserDescriptorProto participant = userDescriptor.toUserDescriptorProto(addParticipantProperties);
                roomMessageBuilder.addParticipant(participant);
            }
		
		return roomMessageBuilder;
	}


	/**
	 * Android uses this to rebuild groups and arrays of groups from a Parcel through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<GroupDescriptor> CREATOR = new Parcelable.Creator<GroupDescriptor>() {
		public GroupDescriptor createFromParcel(Parcel parcel) {
			return new GroupDescriptor(parcel);
		}
		public GroupDescriptor[] newArray(int size) {
			return new GroupDescriptor[size];
		}
	};

}
