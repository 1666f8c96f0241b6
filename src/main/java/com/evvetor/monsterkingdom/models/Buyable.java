/*
 * Contract shared by purchasable shop entries such as Item. It covers price and its icon, display
 * text, level gate and owned count, plus buyAction, which sends the purchase through
 * IGameInterface and hands back results through IGameInterfaceResult.
 */
package com.evvetor.monsterkingdom.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;

import com.evvetor.monsterkingdom.network.IGameInterface;
import com.evvetor.monsterkingdom.network.IGameInterfaceResult;

public interface Buyable
{

  public int getCost();
  public String getDescription();
  public String getName();
  public String buyableType();
  public int getId();
  public Drawable getCostDrawable(Context context);
  public Drawable getDrawable(Context context);
  public void buyAction(IGameInterface gi, IGameInterfaceResult igir) throws RemoteException;
  public int getLevelRequirement();
  public int getInventoryQuantity();
  public int getTokenCost();
}
