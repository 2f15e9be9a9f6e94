/*
 * Holds the state of a block applied to a user: a message and title, whether the block is active,
 * its duration and start, its kind, and optional debt payment details with accept and reject
 * button texts and URLs. Getters and setters expose every field. The Parcelable pair,
 * writeToParcel and the Parcel constructor, carries the whole object between Android components.
 * Both must handle the same fields in the same order, because a Parcel stores no field names.
 */
package com.jallalin.yaxi.api.entities;

import android.os.Parcel;
import android.os.Parcelable;

import org.joda.time.DateTime;

public class BlockUser implements Parcelable {

	private String								blockMessage	= "";
	private boolean								isBlocked;
	private int									blockTime;
	/**
	 * Defaults to the moment of construction, so constructors that take no start time record the
	 * time the object was built.
	 */
	private DateTime							initBlock		= new DateTime();
	/**
	 * Starts as a standard block; only setBlockType or unparcelling changes it.
	 */
	private BlockTypeEnum						blockType		= BlockTypeEnum.STANDAR_BLOCK;
	private String								debtAmount;
	private String								debtBarCodeUrl;
	private String								debtStores;
	private String								debptPaymentTo;
	private String								rejectButtonText;
	private String								rejectButtonUrl;
	private String								acceptButtonText;
	private String								acceptButtonUrl;
	private String								reference;
	private String								printable_url;
	private String								blockTitle;

	/**
	 * Parcelled by ordinal, so reordering or inserting constants changes which kind an existing
	 * parcel reads back as.
	 */
	public enum BlockTypeEnum {
		STANDAR_BLOCK, DEBT_BLOCK, FARE_BLOCK,
	}

	public BlockUser(String blockMessage, boolean isBlocked, int blockTime) {
		this.blockMessage = blockMessage;
		this.isBlocked = isBlocked;
		this.blockTime = blockTime;
	}

	public BlockUser(String blockMessage, boolean isBlocked, int blockTime, DateTime initBlock) {
		this.blockMessage = blockMessage;
		this.isBlocked = isBlocked;
		this.blockTime = blockTime;
		this.initBlock = initBlock;
	}

	public BlockUser(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public void setBlockTitle(String blockTitle) {
		this.blockTitle = blockTitle;
	}

	public String getBlockTitle() {
		return blockTitle;
	}

	public void setPrintable_url(String printable_url) {
		this.printable_url = printable_url;
	}

	public String getPrintable_url() {
		return printable_url;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getReference() {
		return reference;
	}

	public String getRejectButtonUrl() {
		return rejectButtonUrl;
	}

	public void setRejectButtonUrl(String rejectButtonUrl) {
		this.rejectButtonUrl = rejectButtonUrl;
	}

	public String getAcceptButtonUrl() {
		return acceptButtonUrl;
	}

	public void setAcceptButtonUrl(String acceptButtonUrl) {
		this.acceptButtonUrl = acceptButtonUrl;
	}

	public String getAcceptButtonText() {
		return acceptButtonText;
	}

	public void setAcceptButtonText(String acceptButtonText) {
		this.acceptButtonText = acceptButtonText;
	}

	public String getRejectButtonText() {
		return rejectButtonText;
	}

	public void setRejectButtonText(String rejectButtonText) {
		this.rejectButtonText = rejectButtonText;
	}

	public BlockTypeEnum getBlockType() {
		return blockType;
	}

	public void setBlockType(BlockTypeEnum blockType) {
		this.blockType = blockType;
	}

	public String getDebtAmount() {
		return debtAmount;
	}

	public void setDebtAmount(String debtAmount) {
		this.debtAmount = debtAmount;
	}

	public String getDebtBarCodeUrl() {
		return debtBarCodeUrl;
	}

	public void setDebtBarCodeUrl(String debBarCodeUrl) {
		this.debtBarCodeUrl = debBarCodeUrl;
	}

	public String getDebtStores() {
		return debtStores;
	}

	public void setDebtStores(String debtStores) {
		this.debtStores = debtStores;
	}

	public String getDebtPaymentTo() {
		return debptPaymentTo;
	}

	public void setDebtPaymentTo(String debpPaymentTo) {
		this.debptPaymentTo = debpPaymentTo;
	}

	public String getBlockMessage() {
		return blockMessage;
	}

	public void setBlockMessage(String blockMessage) {
		this.blockMessage = blockMessage;
	}

	public boolean isBlocked() {
		return isBlocked;
	}

	public void setBlocked(boolean isBlocked) {
		this.isBlocked = isBlocked;
	}

	public int getBlockTime() {
		return blockTime;
	}

	public void setBlockTime(int blockTime) {
		this.blockTime = blockTime;
	}

	public DateTime getInitBlock() {
		return initBlock;
	}

	public void setInitBlock(DateTime initBlock) {
		this.initBlock = initBlock;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(blockMessage);
		// Booleans travel as one byte, 1 for true and 0 for false; the reader treats only 1 as
		// true.
		out.writeByte((byte) (isBlocked ? 1 : 0));
		out.writeInt(blockTime);
		// Only the instant in milliseconds is written, not the time zone.
		out.writeLong(initBlock.getMillis());
		// Written as an ordinal that the reader turns back into a constant with values()[...].
		out.writeInt(blockType.ordinal());

		out.writeString(debtAmount);
		out.writeString(debtBarCodeUrl);
		out.writeString(debtStores);
		out.writeString(debptPaymentTo);
		out.writeString(rejectButtonText);
		out.writeString(rejectButtonUrl);
		out.writeString(acceptButtonText);
		out.writeString(acceptButtonUrl);

		out.writeString(reference);
		out.writeString(printable_url);
		out.writeString(blockTitle);

	}

	/**
	 * Lets Android rebuild single instances and arrays from a Parcel by delegating to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<BlockUser>	CREATOR			= new Parcelable.Creator<BlockUser>() {

																			@Override
																			public BlockUser createFromParcel(Parcel in) {
																				return new BlockUser(in);
																			}

																			@Override
																			public BlockUser[] newArray(int size) {
																				return new BlockUser[size];
																			}
																		};

	/**
	 * Leaves every field at its default: empty message, not blocked, zero time, start set to now,
	 * standard block, and all other strings null.
	 */
	public BlockUser() {
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them; a new field needs a matching
	 * write and read at the same position.
	 */
	public BlockUser(Parcel in) {
		blockMessage = in.readString();
		isBlocked = in.readByte() == 1;
		blockTime = in.readInt();
		// Rebuilds the same instant as a DateTime in the default time zone, since new DateTime()
		// supplies the zone and withMillis keeps it.
		initBlock = new DateTime().withMillis(in.readLong());
		// Example: a FARE_BLOCK written as ordinal 2 reads back as values()[2], which is
		// FARE_BLOCK only while the constant order is unchanged.
		blockType = BlockTypeEnum.values()[in.readInt()];
		debtAmount = in.readString();
		debtBarCodeUrl = in.readString();
		debtStores = in.readString();
		debptPaymentTo = in.readString();
		rejectButtonText = in.readString();
		rejectButtonUrl = in.readString();
		acceptButtonText = in.readString();
		acceptButtonUrl = in.readString();

		reference = in.readString();
		printable_url = in.readString();
		blockTitle = in.readString();

	}
}
