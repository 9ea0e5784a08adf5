/*
 * Contract for chat controllers: a pre-send check that returns a result object, the send itself, a
 * menu switch and feature queries keyed by ChatFeature constants. PreSendValidationResult holds
 * two string resource ids, and OK uses zero for both.
 */
package com.gallerex.android.chat.logic;

import com.gallerex.android.model.descriptors.MessageDescriptor;

public interface IChatController {

	public static class PreSendValidationResult {
		
		public static PreSendValidationResult OK = new PreSendValidationResult(0, 0);		
		public static PreSendValidationResult failed(int problemDescription, int problemTitle) {
			return new PreSendValidationResult(problemDescription, problemTitle);
		}
		
		
		
		private int mProblemDescriptionResId, mProblemTitleResId;

		
		private PreSendValidationResult(int problemDescription, int problemTitle) {
			mProblemDescriptionResId = problemDescription;
			mProblemTitleResId = problemTitle;
		}
		
		
		public boolean canSend() {
			// Only the description id decides, so a failure with a non-zero title but a zero
			// description still counts as sendable.
			return mProblemDescriptionResId == 0;
		}
		
		public int getProblemDescriptionResId() {
			return mProblemDescriptionResId;
		}
		
		public int getProblemTitleResId() {
			return mProblemTitleResId;
		}
	}
	
	static interface ChatFeature {
		public static final int PRESENCE = 1;
		public static final int STATUS_BAR = 2;
	}
	
	
	public PreSendValidationResult getPreSendValidationResult(MessageDescriptor msgDescriptor);
	public void sendMessage(MessageDescriptor msgDescriptor);
	public boolean isMenuAllowed();
	public boolean isFeatureSupported(int feature);
}
