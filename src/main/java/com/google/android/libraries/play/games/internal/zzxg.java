/*
 * Holds one message's fields together with a bit mask in zza that records which of them were set:
 * each static setter stores a value and ORs in its own bit (1, 2, 4, 0x10 or 0x20). zzn dispatches
 * on an operation code to return the byte zzo, a field layout built from the default instance zzp,
 * a new instance, a builder, or zzp itself.
 */
package com.google.android.libraries.play.games.internal;

public final class zzxg extends zznz implements zzpm {
   int zza;
   zzwb zze;
   long zzh;
   private zzwl zzj;
   zzvj zzk;
   long zzl;
   private boolean zzn;
   private byte zzo;
   int zzf;
   private zzol zzg;
   zzol zzi;
   private String zzm;
   static final zzxg zzp = new zzxg();

   /**
    * For any code not listed, a null argument stores 0 in zzo and any other argument stores 1; zzo
    * starts at 2 in the constructor, and case 1 returns it.
    */
   @Override
   protected final Object zzn(int method, Object argument, Object extra) {
      switch (method) {
         case 1:
            return this.zzo;
         case 3:
            Object[] objects = {"", "", "", "", zzxe.class, "", "", "", "", "", "", ""};
            return zzF(zzp, "", objects);
         case 4:
            return new zzxg();
         case 5:
            return new zzxf(null);
         case 6:
            return zzp;
         default:
            if (argument == null) {
               this.zzo = 0;
            } else {
               this.zzo = 1;
            }

            return null;
      }
   }

   private zzxg() {
      this.zzo = 2;
      this.zzf = -1;
      this.zzg = zzM();
      this.zzi = zzM();
      this.zzm = "";
   }

   /**
    * Counts the entries in zzi, which access$30300 extends.
    */
   public final int zzc() {
      return this.zzi.size();
   }

   static void access$30200(zzxg message, zzwb value) {
      // value.getClass() throws NullPointerException for null before anything is stored or
      // flagged.
      value.getClass();
      message.zze = value;
      message.zza |= 1;
   }

   static void access$30300(zzxg message, Iterable values) {
      zzol list = message.zzi;
      // copy the shared list before the first modification
      if (!list.zza()) {
         message.zzi = zznz.zzN(list);
      }
      zzmi.zzs(values, message.zzi);
   }

   static void access$30400(zzxg message, zzvj value) {
      value.getClass();
      message.zzk = value;
      message.zza |= 0x10;
   }

   static void access$30600(zzxg message, int value) {
      // For example, on a fresh message, a value of 7 sets zzf to 7 and turns zza from 0 to 2.
      message.zza |= 2;
      message.zzf = value;
   }

   static void access$30700(zzxg message, long value) {
      message.zza |= 4;
      message.zzh = value;
   }

   static void access$30800(zzxg message, long value) {
      message.zza |= 0x20;
      message.zzl = value;
   }

   static {
      zznz.zzE(zzxg.class, zzp);
   }

   public static zzxf zze() {
      return (zzxf) zzp.zzz();
   }
}
