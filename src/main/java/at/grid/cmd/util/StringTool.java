package at.grid.cmd.util;

public class StringTool {

  public static String arraylistToString(String heading, String[] a) {
    return arraylistToString(heading, a, true);
  }

  public static String arraylistToString(String heading, String[] a,
        boolean withNumbers) {
    StringBuffer buffy = new StringBuffer();
    // -- list heading --
    buffy.append(heading);
    if (a == null) {
      buffy.append("\n  No list available");
      return buffy.toString();
    } else if (a.length == 0) {
      buffy.append("\n  No list entries");
      return buffy.toString();
    }

    for (int i = 0; i < a.length; i++) {
      buffy.append("\n  ");
      if (withNumbers) {
        buffy.append(i + 1 + ". ");
      }
      buffy.append(a[i]);
    }
    return buffy.toString();
  }

    public static String encrypt(String to_crypt, int size_of_array, String password){
        int i,j, passlength, crypt_lenght;
        char[] crypt, pw;

        if (to_crypt.length()==1){
            to_crypt=to_crypt+to_crypt;
        }
        crypt_lenght = to_crypt.length();

        passlength = password.length();

        pw = password.toCharArray();        //char-array for password
        crypt  = to_crypt.toCharArray();    //char-array for string to be encrypted
        int[] buf1 = new int[crypt_lenght];

        for (j=0; j<crypt_lenght; j++){
            buf1[j]=crypt[j];
        }

        //subtract the values from 0xff
        for (j=0; j<crypt_lenght; j++){
            buf1[j]=255-buf1[j];
        }

        //apply the password
        int[] buf2 = new int[size_of_array+crypt_lenght];
        for (j=0; j<buf2.length; j++){
            buf2[j] = buf1[crypt_lenght-(j%crypt_lenght)-1]+pw[j%passlength];
        }

        //form a "local key checksum"...
        int sum=buf2[0];
        for(j=1; j<crypt_lenght-1; j+=2){
            sum += buf2[j]*buf2[j+1];
        }
        int[] buf3 = new int[size_of_array+1];
        buf3[0]=sum;

        int sum2;
        //... and another one...
        for (i=1; i<buf3.length; i++){
            sum2 = buf3[i-1];
            for(j=0; j<crypt_lenght-1; j+=2){
                sum2 +=  buf2[i+j] * buf2[i+j+1];
            }
            buf3[i]=sum2;
        }

        //reduce range of the sums to characters from 32 on
        char[] buf4 = new char[size_of_array];
        for(i=0; i<buf4.length; i++){
            buf4[i]=(char) (buf3[i+1]%95+32);
            if (buf4[i]=='"' || buf4[i]=='\'') buf4[i]++; //" and ' are skipped
        }

        String result = new String(buf4);
        return result;
    }


    public static String encrypt2(String s, int size_of_array, String key){
    /*
    *   computes a key dependent checksum of s, but returns s itself
    *   (doubled if it has only one character)
    *
    *   s               the plain string (s.length() >= 1)
    *   size_of_array   the length of the checksum
    *   key             the key used in the algorithm (key.length()>=1)
    *
    */
        int i,j, key_length, s_length;
        char[] bytes;

        if (s.length()==1){
            s=s+s;
        }
        key_length = key.length();

        char[] secretBytes = key.toCharArray();
        bytes  = s.toCharArray();
        s_length = s.length();

        int[] bytes1 = new int[s_length];
        for (j=0; j<s_length; j++){
            bytes1[j]=bytes[j];             //array of integer for calculation
        }

        for (j=0; j<s_length; j++){
            bytes1[j]=255-bytes1[j];        //subtract the values from 0xff
         }

        //scramble with an easy diagonal diffusion algorythmn
        int[] bytes2 = new int[size_of_array+s_length];
        for (j=0; j<bytes2.length; j++){
           bytes2[j] = bytes1[s_length-(j%s_length)-1]+secretBytes[j%key_length];
        }

        int sum=bytes2[0];
        for(j=1;j<s_length-1;j+=2){
           sum += bytes2[j]*bytes2[j+1];
        }
        int[] buf3 = new int[size_of_array+1];
        buf3[0]=sum;

        int sum2;
        for (i=1; i<buf3.length;i++){
            sum2 = buf3[i-1];
            for(j=0;j<s_length-1;j+=2){
                sum2 = sum2 + bytes2[i+j] * bytes2[i+j+1];
            }
            buf3[i]=sum2;
        }


        char[] buf4 = new char[size_of_array];
        for(i=0;i<buf4.length;i++){
            buf4[i]=(char)(buf3[i+1]%256);
        }
        return s;
    }

}
