/*
 * A status bar item that shows the user trainer's money and opens ShopActivity when tapped. init
 * inflates the layout, attaches the click forwarding and fills in the text once. update() reloads
 * the amount from GameService each time it is called and leaves the text alone when no user
 * trainer exists.
 */
package com.evvetor.monsterkingdom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.evvetor.monsterkingdom.ForwardListener;
import com.evvetor.monsterkingdom.R;
import com.evvetor.monsterkingdom.ShopActivity;
import com.evvetor.monsterkingdom.models.Trainer;
import com.evvetor.monsterkingdom.network.GameService;
import com.evvetor.util.ZUtils;

public class TrainerMoney extends StatusBarView {

    TextView money;

    public TrainerMoney(Context context) {
        super(context);
        init(context);
    }

    public TrainerMoney(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TrainerMoney(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    protected void init(Context context) {
        LayoutInflater trainerMoney = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        trainerMoney.inflate(R.layout.trainer_money, this);
        setOnClickListener(new ForwardListener(context, ShopActivity.class));
        update();
    }

    @Override
    public void typeface(Typeface tf) {
        // The view is looked up again here because the money field is set only by an update that
        // found a trainer.
        money = (TextView) findViewById(R.id.trainerMoneyText);
        money.setTypeface(tf);
    }

    @Override
    public void update() {
        Trainer trainer = GameService.getUserTrainer();

        if (trainer != null) {
            money = (TextView) findViewById(R.id.trainerMoneyText);
            // The amount is turned into its decimal string before ZUtils.commasForNumber formats
            // it.
            money.setText(ZUtils.commasForNumber(String.valueOf(trainer.money)));
        }
    }

}
