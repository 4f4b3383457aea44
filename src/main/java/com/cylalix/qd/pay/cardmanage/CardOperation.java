/*
 * Keeps per-device lists of bank cards read from card hardware, plus a combined list built from
 * them. getCardList reads a slot index and the card-holder data from a UPCard for one device. It
 * turns them into BankCardInfo entries and stores the result in the SD, Dovila or SWP SIM list,
 * chosen by device number. refreshCardList empties the chosen list, reloads it, then rebuilds
 * BankCards by joining the SD, Dovila and SWP SIM lists in that order. readACCardList fills the
 * Dovila list from NetUPCard instead. All callers share these public lists through the single
 * instance.
 */
package com.cylalix.qd.pay.cardmanage;

import android.content.Context;

import com.cylalix.qd.pay.cardapps.NetUPCard;
import com.cylalix.qd.pay.cardapps.UPCard;
import com.cylalix.qd.pay.common.Log;
import com.cylalix.qd.pay.common.Utils;
import com.cylalix.qd.pay.devices.DeviceManager;
import com.cylalix.qd.pay.info.BankCardInfo;
import com.cylalix.qd.pay.info.PBOCCardInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Description:银行卡列表操作类
 */
public class CardOperation {

    private String TAG = "CardOperation";
    /**
     * 实例化context
     */
    private Context mContext;

    private static CardOperation instance;

    private CardOperation(Context context) {
        mContext = context;
    }

    /**
     * Creates the instance on first use. The context from that first call is kept, and later
     * context arguments are ignored.
     */
    public static CardOperation getInstance(Context context) {
        if (instance == null) {
            instance = new CardOperation(context);
        }
        return instance;
    }

    /**
     * 全部银行卡列表
     */
    public List<BankCardInfo> BankCards = null;

    /**
     * sd银行卡列表
     */
    public List<BankCardInfo> BankCardsSD = null;

    /**
     * Dovila银行卡列表
     */
    public List<BankCardInfo> BankCardsDovila = null;

    /**
     * SWP SIM卡银行卡列表
     */
    public List<BankCardInfo> BankCardsSWPSIM = null;

    /**
     * 获取卡列表并填充所对应列表
     *
     * @param device 设备编号
     */
    public synchronized void getCardList(int device) {

        char[] cards = null;

        String cardHolderInfo = null;
        String track2_data = null;
        String card_holder_name = null;
        String track1_data = null;
        String card_holder_certificate_number = null;
        String card_holder_certificate_type = null;
        String account = null;

        Log.e("CardOperation", "device: " + device);

        UPCard scard = null;

        try {
            // Resets the selection held statically by UPCard before this device is read.
            UPCard.selectedAID = null;

            scard = UPCard.getInstance(device);

            // 读取卡列表
            cards = scard.getBankCardFileEntry();

        } catch (Exception e) {
            // On failure cards stays null, but the holder-info read below still runs, so a device
            // with only holder data can still produce a list.
            Log.w("ApplicationConfig", "获取银行卡列表失败！", e);
        }

        // Holder data is parsed by PBOCCardInfo. Any exception here is swallowed and leaves every
        // holder field null.
        try {

            UPCard upCard = UPCard.getInstance(device);

            cardHolderInfo = upCard.getCardHolderInfo();
            if (cardHolderInfo != null && cardHolderInfo.length() != 0) {
                PBOCCardInfo info = new PBOCCardInfo(cardHolderInfo);
                track2_data = info.getTrack2_data();
                card_holder_name = info.getCard_holder_name();
                track1_data = info.getTrack1_data();
                card_holder_certificate_number = info.getCard_holder_certificate_number();
                card_holder_certificate_type = info.getCard_holder_certificate_type();
                account = info.getAccount();

            }

        } catch (Exception e) {

        }

        // Returns early only when the index is empty and at least one holder field is null. For
        // example, with no index entries and a null account, the stored list for this device is
        // left untouched; refreshCardList has already emptied it.
        if (cards == null || cards.length == 0) {
            if (track2_data == null || card_holder_name == null || track1_data == null
                    || card_holder_certificate_number == null || card_holder_certificate_type == null
                    || account == null) {
                return;
            }
        }

        List<BankCardInfo> cardList = new ArrayList<BankCardInfo>();
        String submitTime = Utils.getSubmitTime();

        if (cards != null) {
            // Scans at most the first ten index positions (0 to 9). A '0' character marks a slot
            // to read, and the slot is passed 1-based: '0' at position 1 reads record 2.
            for (int i = 0; i < cards.length && i <= 9; i++) {
                if (cards[i] == '0') {
                    String result = scard.getBankCardInfo(i + 1, submitTime);
                    // A reply shorter than 216 characters is treated as incomplete. The device is
                    // reset with ATR and the read is tried once more; if it is still short, the
                    // slot is skipped.
                    if (result == null || result.length() < 216) {

                        try {
                            DeviceManager.DEVICES.get(device).ATR();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        result = scard.getBankCardInfo(i + 1, submitTime);
                    }

                    if (result != null && result.length() >= 216) {
                        BankCardInfo card = new BankCardInfo(0, i, result, device);
                        cardList.add(card);
                    }
                }
            }
        }

        // The holder-data card is added after the indexed cards, with type 1, only when track 1
        // data was parsed.
        if (track1_data != null) {
            BankCardInfo card = new BankCardInfo(1, track2_data, card_holder_name, track1_data,
                    card_holder_certificate_number, card_holder_certificate_type, account, device);
            cardList.add(card);
        }

        Log.e("dev", String.valueOf(device));
        Log.e("ApplicationConfig", "cards.size(): " + cardList.size());

        // Device 0 maps to SD, 1 to Dovila, and any other value to SWP SIM. The new list replaces
        // the object that refreshCardList had cleared.
        if (device == 0) {
            BankCardsSD = cardList;
        } else if (device == 1) {
            BankCardsDovila = cardList;
        } else {
            BankCardsSWPSIM = cardList;
        }
    }

    /**
     * 刷新卡列表
     *
     * @param dev 设备编号
     */
    public void refreshCardList(int dev) {
        // Empties or creates the target list, reloads it, then rebuilds BankCards. Values other
        // than 0, 1 and 2 refill the Dovila list through readACCardList. Cards that other devices
        // read earlier stay in the combined list.
        if (dev == 0) {
            if (BankCardsSD != null) {
                BankCardsSD.clear();
            } else {
                BankCardsSD = new ArrayList<BankCardInfo>();
            }
            getCardList(0);
        } else if (dev == 1) {
            if (BankCardsDovila != null) {
                BankCardsDovila.clear();
            } else {
                BankCardsDovila = new ArrayList<BankCardInfo>();
            }
            getCardList(1);
        } else if (dev == 2) {
            if (BankCardsSWPSIM != null) {
                BankCardsSWPSIM.clear();
            } else {
                BankCardsSWPSIM = new ArrayList<BankCardInfo>();
            }
            getCardList(2);
        } else {
            if (BankCardsDovila != null) {
                BankCardsDovila.clear();
            } else {
                BankCardsDovila = new ArrayList<BankCardInfo>();
            }
            readACCardList();
        }

        // BankCards is cleared in place rather than replaced, so holders of the reference see the
        // new contents.
        if (BankCards != null) {
            BankCards.clear();
        } else {
            BankCards = new ArrayList<BankCardInfo>();
        }

        if (BankCardsSD != null && BankCardsSD.size() != 0) {
            BankCards.addAll(BankCardsSD);
        }
        if (BankCardsDovila != null && BankCardsDovila.size() != 0) {
            BankCards.addAll(BankCardsDovila);
        }
        if (BankCardsSWPSIM != null && BankCardsSWPSIM.size() != 0) {
            BankCards.addAll(BankCardsSWPSIM);
        }

    }

    /**
     * Reads the slot index from NetUPCard and retries it once if it is null. It uses the same
     * ten-slot scan and 216-character check as getCardList, with one retry but no ATR reset.
     * Entries are tagged device 3 and appended to the Dovila list.
     */
    public void readACCardList() {
        if (BankCardsDovila != null) {
            BankCardsDovila.clear();
        }

        NetUPCard scard = NetUPCard.getInstance();

        if (scard == null) {
            Log.d(TAG, "get SmartCard instance failed...");
            return;
        }

        char[] cards = null;

        cards = scard.getBankCardFileEntry();

        if (cards == null) {
            cards = scard.getBankCardFileEntry();
        }

        if (cards == null || cards.length == 0) {
            Log.d(TAG, "UPCARD: Index empty...");
            return;
        }

        String result;
        String submitTime = Utils.getSubmitTime();

        // The list may still be null when this method is called directly rather than through
        // refreshCardList.
        if (BankCardsDovila == null) {
            BankCardsDovila = new ArrayList<BankCardInfo>();
        }

        for (int i = 0; i < cards.length && i <= 9; i++) {
            if (cards[i] == '0') {
                result = scard.getBankCardInfo(i + 1, submitTime);
                if (result == null || result.length() < 216) {
                    result = scard.getBankCardInfo(i + 1, submitTime);
                }
                if (result != null && result.length() >= 216) {
                    BankCardInfo card = new BankCardInfo(0, i, result, 3);
                    BankCardsDovila.add(card);
                }
            }
        }
    }

    /**
     * 清空Dovila卡列表并重建全部卡列表
     */
    public void refreshCardList() {
        // Empties the Dovila list and rebuilds BankCards from the SD and SWP SIM lists only.
        if (BankCardsDovila != null) {
            BankCardsDovila.clear();
        }

        if (BankCards != null) {
            BankCards.clear();
        } else {
            BankCards = new ArrayList<BankCardInfo>();
        }

        if (BankCardsSD != null && BankCardsSD.size() != 0) {
            BankCards.addAll(BankCardsSD);
        }
        if (BankCardsSWPSIM != null && BankCardsSWPSIM.size() != 0) {
            BankCards.addAll(BankCardsSWPSIM);
        }

    }
}
